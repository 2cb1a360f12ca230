/*
 * Holds the package, version, signer fingerprint and debuggable flag read from an APK.
 */
package com.cytenex.speechwrapper

data class AndroidApkMetadata(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val signingCertSha256: String,
    val debuggable: Boolean,
)
