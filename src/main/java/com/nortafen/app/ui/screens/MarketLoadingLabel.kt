/*
 * Picks the load-more button's text from loadingMoreDelegate, showing the in-progress string while
 * it is true and the load-more string otherwise, at 13 sp.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Label of the "load more" button. */
class MarketLoadingLabel(
    private val loadingMoreDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(
            text = if (loadingMoreDelegate.value) "加载中…" else "加载更多",
            fontSize = 13.sp,
        )
    }
}
