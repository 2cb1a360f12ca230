/*
 * Holds one web console message with its source URL and line number.
 */
package com.cytenex.speechwrapper

data class WebConsoleDiagnostic(
    val message: String,
    val sourceUrl: String,
    val lineNumber: Int,
)
