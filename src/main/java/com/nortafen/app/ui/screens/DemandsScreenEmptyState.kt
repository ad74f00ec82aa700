/*
 * Wraps DemandFilterEmpty as a lazy-list item whose callback writes the caller-owned statusCode
 * and page states, so the caller sees the cleared filter and first page.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DemandsScreenEmptyState(
    private val selectedName: String,
    private val statusCode: MutableState<String>,
    private val page: MutableState<Int>,
) {
@Composable
operator fun LazyItemScope.invoke() {
    // 清除状态筛选并回到第一页
    DemandFilterEmpty(selectedName) {
                        statusCode.value = ""; page.value = 1
                    }
}
}
