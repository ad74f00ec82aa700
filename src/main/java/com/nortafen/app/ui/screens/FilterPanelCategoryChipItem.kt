/*
 * Renders a lazy-list item holding the chip that resets the category filter.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FilterPanelCategoryChipItem(
	private val cat: String,
	private val onCat: (String) -> Unit,
) {
	@Composable
	fun LazyItemScope.Content() {
		// "All" chip: selected when no category is set, clears the filter on click.
		CatChip(label = "全部", selected = cat.isBlank(), onClick = remember(onCat) { { onCat("") } })
	}
}
