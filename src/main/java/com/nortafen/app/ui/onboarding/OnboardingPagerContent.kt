/*
 * Draws one pager page by looking up its entry in ONBOARDING_PAGES and passing it to PageLayer,
 * together with the bitmap keyed by that entry's index, or null when the map holds none.
 */
package com.nortafen.app.ui.onboarding

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

internal class OnboardingPagerContent(
    private val arts: SnapshotStateMap<Int, ImageBitmap>,
    private val scale: Float,
    private val safeTop: Float,
) {
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        val item = ONBOARDING_PAGES[page]
        // Reading arts during composition subscribes to the snapshot map, so this page recomposes
        // when its bitmap is added or replaced.
        PageLayer(
            page = item,
            art = arts[item.index],
            scale = scale,
            topPadding = safeTop,
        )
    }
}
