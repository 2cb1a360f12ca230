/*
 * Plain JUnit tests of the policy objects MainActivity relies on: URL normalization, sign-in
 * navigation checks, console error classification, inset padding arithmetic and speech provider
 * order. Each test pins exact messages or numbers, so changing a policy's wording or arithmetic
 * means updating these expectations.
 */
package com.cytenex.speechwrapper

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PagePolicyTest {
    private val appUrl = "https://web-app.example/"

    @Test
    fun normalizeKeepsOnlyABareHttpsOrigin() {
        // Whitespace is trimmed, the scheme and host are lowercased, and the default port 443 is
        // dropped.
        assertEquals(appUrl, StableAppUrl.normalize("  HTTPS://Web-App.Example:443/ "))
        // Each raw value maps to the exact exception message expected from normalize.
        val refusals = mapOf(
            " " to "A stable public HTTPS application URL must be configured.",
            "https://bad host/" to "The application URL is invalid.",
            "http://web-app.example/" to "Use a stable public HTTPS origin, not a private Replit development preview.",
            "https://web-app.example/app" to "Use a stable public HTTPS origin, not a private Replit development preview.",
            "https://mars.replit.dev/" to "Use a stable public HTTPS origin, not a private Replit development preview.",
        )
        for ((raw, message) in refusals) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { StableAppUrl.normalize(raw) }.message)
        }
    }

    @Test
    fun trustedNavigationAllowsOnlyExactShieldAndSilentAuthPages() {
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
        fun allowed(url: String) = TrustedNavigation.isAllowedReplitAuthNavigation(url, appUrl, "org-1")
        val shieldQuery = "org_id=org-1&redirect=${enc(appUrl)}"
        // The shield page is accepted with the given org id and a redirect equal to the app URL.
        assertTrue(allowed("https://replit.com/__replshield?$shieldQuery"))
        // silent-auth is accepted when privateDevDomain is true and goto carries the encoded
        // shield path with the same query.
        assertTrue(allowed("https://replit.com/silent-auth?privateDevDomain=true&goto=${enc("/__replshield?$shieldQuery")}"))
        assertFalse(allowed("https://replit.com/__replshield?org_id=org-2&redirect=${enc(appUrl)}"))
        // A repeated org_id parameter is refused, even when both copies match.
        assertFalse(allowed("https://replit.com/__replshield?$shieldQuery&org_id=org-1"))
        assertFalse(allowed("https://replit.com/__replshield?org_id=org-1&redirect=${enc("https://other.example/")}"))
    }

    @Test
    fun consoleErrorsAreFatalExceptTheKnownAnalyticsBlock() {
        val csp = "Loading the script 'https://i.replit.com/script.js' violates the following Content Security " +
            "Policy directive: \"script-src 'self'\". The action has been blocked."
        val block = WebConsoleDiagnostic(csp, "https://app-console.example/", 0)
        // A non-error level with no diagnostic is never an error.
        assertEquals(WebConsoleDisposition.NOT_AN_ERROR, WebConsolePolicy.classify(false, null))
        assertEquals(WebConsoleDisposition.EXPECTED_ANALYTICS_CSP_BLOCK, WebConsolePolicy.classify(true, block))
        assertEquals(WebConsoleDisposition.FATAL_PAGE_ERROR, WebConsolePolicy.classify(true, block.copy(lineNumber = 1)))
        // An error-level message with no diagnostic counts as fatal.
        assertEquals(WebConsoleDisposition.FATAL_PAGE_ERROR, WebConsolePolicy.classify(true, null))
    }

    @Test
    fun insetsAddTheGapAndTheLargerBottomInset() {
        // 105 = 0 + 63 + 16 dp × 2.625 (42 px).
        assertEquals(105, AndroidContentInsetsPolicy.topPaddingPx(0, 63, 2.625f))
        // 58 = original 10 + the larger of 48 and 24.
        assertEquals(58, AndroidContentInsetsPolicy.bottomPaddingPx(10, 48, 24))
        // A zero density and a negative inset are both rejected.
        assertThrows(IllegalArgumentException::class.java) { AndroidContentInsetsPolicy.topPaddingPx(0, 63, 0f) }
        assertThrows(IllegalArgumentException::class.java) { AndroidContentInsetsPolicy.bottomPaddingPx(0, -1, 0) }
    }

    @Test
    fun speechProvidersAreOrderedFutoFirst() {
        // An unavailable provider is dropped, and when none is available the list is empty.
        assertEquals(listOf(SpeechProvider.FUTO, SpeechProvider.GOOGLE), SpeechProviderPolicy.order(true, true))
        assertEquals(listOf(SpeechProvider.GOOGLE), SpeechProviderPolicy.order(false, true))
        assertEquals(emptyList<SpeechProvider>(), SpeechProviderPolicy.order(false, false))
    }
}
