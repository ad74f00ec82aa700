/*
 * Shows 13sp text inside a row, with wording chosen by a shared loading flag.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class LoadMoreLabel(
    private val loadingMore: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // Reading the state here recomposes the label whenever the flag changes.
        Text(if (loadingMore.value) "加载中…" else "加载更多", fontSize = 13.sp)
    }
}
