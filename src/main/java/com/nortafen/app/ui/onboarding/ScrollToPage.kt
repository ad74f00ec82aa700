/*
 * Animates the pager to page next, suspending until the animation finishes or is cancelled.
 */
package com.nortafen.app.ui.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(
    pagerState: PagerState,
    next: Int,
) {
    pagerState.animateScrollToPage(next)
}
