/*
 * Renders the category filter row of a business list by passing the current filter, per-category
 * counts and the full business count to CategoryChips.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.Business

private class BusinessScreenCategoryItem(
    private val catCounts: Map<String, Int>,
    private val allBusinesses: List<Business>,
    private val catFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Picking a chip writes its key into catFilter.
        CategoryChips(catFilter.value, catCounts, allBusinesses.size) { catFilter.value = it }
    }
}
