/*
 * Sorts web console messages into three groups: non-errors, one tolerated content security policy
 * block, and fatal page errors. An error counts as fatal unless every condition of the known
 * analytics-script block matches. Matching is exact for the page URL and line, and
 * case-insensitive for the message text.
 */
package com.cytenex.speechwrapper

object WebConsolePolicy {
    private const val MARS_PRODUCTION_PAGE = "https://app-console.example/"
    private const val BLOCKED_ANALYTICS_SCRIPT = "https://i.replit.com/script.js"

    fun classify(isError: Boolean, diagnostic: WebConsoleDiagnostic?): WebConsoleDisposition {
        if (!isError) return WebConsoleDisposition.NOT_AN_ERROR

        // A null diagnostic yields an empty message and fails the match, so it is classified as
        // fatal.
        val message = diagnostic?.message.orEmpty().lowercase()
        val isKnownAnalyticsPolicyMessage =
            diagnostic != null &&
                diagnostic.sourceUrl == MARS_PRODUCTION_PAGE &&
                diagnostic.lineNumber == 0 &&
                "loading the script '$BLOCKED_ANALYTICS_SCRIPT'" in message &&
                "violates the following content security policy directive" in message &&
                "script-src" in message &&
                "action has been blocked" in message

        return if (isKnownAnalyticsPolicyMessage) {
            WebConsoleDisposition.EXPECTED_ANALYTICS_CSP_BLOCK
        } else {
            WebConsoleDisposition.FATAL_PAGE_ERROR
        }
    }
}
