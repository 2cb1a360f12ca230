/*
 * Parses an update manifest from JSON text into a typed record, checking each field's JSON type
 * and then the whole record against AndroidUpdatePolicy.manifestFailure. Failed type and policy
 * checks throw IllegalArgumentException, so a returned manifest has already passed policy
 * validation.
 */
package com.cytenex.speechwrapper

import org.json.JSONObject

data class AndroidUpdateManifest(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val apkUrl: String,
    val sha256: String,
    val signingCertSha256: String,
    val releaseNotes: String,
    val required: Boolean,
) {
    companion object {
        fun parse(json: String): AndroidUpdateManifest {
            val obj = JSONObject(json)
            // Any JSON number is accepted here, but the next check rejects fractions.
            val versionCodeNumber = obj.opt("versionCode") as? Number
                ?: throw IllegalArgumentException("versionCode must be an integer.")
            val versionCode = versionCodeNumber.toLong()
            // Truncation exposes fractions, e.g. 4.5 becomes 4 and 4.0 differs from 4.5, while 4.0
            // passes.
            if (versionCode.toDouble() != versionCodeNumber.toDouble()) {
                throw IllegalArgumentException("versionCode must be an integer.")
            }
            // Only a JSON boolean passes; the string "true" or a missing key is rejected.
            val required = obj.opt("required") as? Boolean
                ?: throw IllegalArgumentException("required must be a boolean.")
            val manifest = AndroidUpdateManifest(
                packageName = obj.requiredString("packageName"),
                versionName = obj.requiredString("versionName"),
                versionCode = versionCode,
                apkUrl = obj.requiredString("apkUrl"),
                sha256 = obj.requiredString("sha256"),
                signingCertSha256 = obj.requiredString("signingCertSha256"),
                releaseNotes = obj.requiredString("releaseNotes"),
                required = required,
            )
            require(AndroidUpdatePolicy.manifestFailure(manifest) == null) {
                "The update manifest is invalid."
            }
            return manifest
        }

        /**
         * Missing keys, JSON null and non-string values all fail the cast and throw.
         */
        private fun JSONObject.requiredString(name: String): String =
            opt(name) as? String ?: throw IllegalArgumentException("$name must be a string.")
    }
}
