/*
 * The outcomes of classifying a web console message, from harmless to page-fatal.
 */
package com.cytenex.speechwrapper

enum class WebConsoleDisposition {
    NOT_AN_ERROR,
    EXPECTED_ANALYTICS_CSP_BLOCK,
    FATAL_PAGE_ERROR,
}
