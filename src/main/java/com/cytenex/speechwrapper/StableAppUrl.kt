/*
 * Checks a configured application URL and reduces it to a bare HTTPS origin ending in a slash. The
 * input is trimmed and must parse as a URI. Any failing check throws IllegalArgumentException.
 */
package com.cytenex.speechwrapper

import java.net.URI

object StableAppUrl {
    fun normalize(rawValue: String?): String {
        val candidate = rawValue?.trim().orEmpty()
        require(candidate.isNotBlank()) { "A stable public HTTPS application URL must be configured." }

        val parsed = try {
            URI(candidate)
        } catch (_: Exception) {
            throw IllegalArgumentException("The application URL is invalid.")
        }
        val host = parsed.host?.lowercase()
        // Passes only an https host with no credentials, on the default or 443 port, with no path,
        // query or fragment, outside the development-preview domain.
        val valid = parsed.scheme.equals("https", ignoreCase = true) &&
            host != null && host.isNotBlank() && parsed.userInfo == null &&
            parsed.port in listOf(-1, 443) &&
            (parsed.rawPath in listOf(null, "", "/")) &&
            parsed.rawQuery == null && parsed.rawFragment == null &&
            !host.endsWith(".replit.dev")
        require(valid) { "Use a stable public HTTPS origin, not a private Replit development preview." }
        return "https://$host/"
    }
}
