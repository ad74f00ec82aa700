/*
 * Renders one per-category filter chip at a given list index. It shows the category name with its
 * count, and selects that category by writing the name into the shared state.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CertsScreenCategoryChip(
    private val counts: List<Map.Entry<String, Int>>,
    private val category: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within counts. For example, the entry ("A", 3) gives the label A (3)
        // and shows as selected while the state equals "A".
        val (key, count) = counts[index]
        CertChip(
            text = "$key ($count)", selected = category.value == key,
            onClick = { category.value = key },
        )
    }
}
