package com.nortafen.app.ui.onboarding

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Renders one pager page from its position, with the shared art map, scale and top inset.
 */
private class OnboardingPagerContent(
    private val arts: SnapshotStateMap<Int, ImageBitmap?>,
    private val scale: Float,
    private val safeTop: Float,
) : Function4<PagerScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        `$receiver`: PagerScope,
        page: Int,
        `$composer`: Composer?,
        `$changed`: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1168678715,
                `$changed`,
                -1,
                "com.nortafen.app.ui.onboarding.OnboardingScreen.<anonymous>.<anonymous> (OnboardingScreen.kt:147)",
            )
        }
        // The pager position indexes ONBOARDING_PAGES directly, so the page count must not exceed
        // that list's size.
        val item = ONBOARDING_PAGES[page]
        // Art is looked up by item.index, not by pager position; art that is not loaded yet gives
        // null.
        PageLayer(
            item = item,
            art = arts[item.index],
            scale = scale,
            safeTop = safeTop,
            `$composer` = `$composer`,
            `$changed` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
