/*
 * Computes content padding in pixels by adding window insets to a view's original padding,
 * rejecting negative values and non-positive density.
 */
package com.cytenex.speechwrapper

import kotlin.math.roundToInt

object AndroidContentInsetsPolicy {
    const val EXTRA_TOP_GAP_DP = 16

    fun topPaddingPx(
        originalPaddingTopPx: Int,
        statusBarInsetPx: Int,
        density: Float,
    ): Int {
        require(originalPaddingTopPx >= 0) { "Original top padding cannot be negative." }
        require(statusBarInsetPx >= 0) { "Status bar inset cannot be negative." }
        require(density > 0f) { "Display density must be positive." }

        // The extra gap is 16 dp scaled by density and rounded, e.g. original 8, inset 24, density
        // 2.5 gives 8 + 24 + 40 = 72.
        return originalPaddingTopPx +
            statusBarInsetPx +
            (EXTRA_TOP_GAP_DP * density).roundToInt()
    }

    fun bottomPaddingPx(
        originalPaddingBottomPx: Int,
        systemBarInsetPx: Int,
        tappableElementInsetPx: Int,
    ): Int {
        require(originalPaddingBottomPx >= 0) { "Original bottom padding cannot be negative." }
        require(systemBarInsetPx >= 0) { "System bar inset cannot be negative." }
        require(tappableElementInsetPx >= 0) { "Tappable element inset cannot be negative." }

        // Takes the larger inset rather than the sum, e.g. original 4, system bar 48, tappable 0
        // gives 52.
        return originalPaddingBottomPx + maxOf(systemBarInsetPx, tappableElementInsetPx)
    }
}
