/*
 * Pairs a manifest with a user message and download or install flags.
 */
package com.cytenex.speechwrapper

data class AndroidUpdateNotice(
    val manifest: AndroidUpdateManifest,
    val message: String,
    val busy: Boolean = false,
    val readyToInstall: Boolean = false,
)
