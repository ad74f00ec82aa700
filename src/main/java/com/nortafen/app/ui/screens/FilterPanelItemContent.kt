/*
 * Renders the chip for category items[i], which is selected when its code equals the current
 * filter value.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.nortafen.app.data.DemandCategory

class FilterPanelItemContent(
	private val items: List<DemandCategory.Item>,
	private val cat: String,
	private val onCat: (String) -> Unit,
) {
	@Composable
	fun LazyItemScope.Content(i: Int) {
		val c = items[i]
		// cat is one of the remember keys, so a new FilterPanelCategoryClick is built whenever the
		// selection changes and its toggle compares against the current value.
		CatChip(label = c.label, selected = cat == c.code, onClick = remember(onCat, cat, c) { FilterPanelCategoryClick(onCat, cat, c) })
	}
}
