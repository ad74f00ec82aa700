/*
 * Renders the filter panel as a lazy-list item that reads the category and newest-first state and
 * writes the user's choices straight back into those MutableState holders.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.Demand

internal class DemandMarketFilterItem(
	private val filtered: List<Demand>,
	private val cat: MutableState<String>,
	private val newest: MutableState<Boolean>,
) {
	@Composable
	fun LazyItemScope.Content() {
		// The last argument is the size of the already filtered list, so it counts only the
		// matching demands.
		FilterPanel(
			category = cat.value,
			onCategoryChange = { cat.value = it },
			newest.value,
			{ newest.value = it },
			filtered.size,
		)
	}
}
