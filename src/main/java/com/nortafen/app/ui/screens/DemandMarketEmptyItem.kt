/*
 * Renders the empty-state card as a lazy-list item and forwards the post-demand callback so the
 * user can create a demand from it.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DemandMarketEmptyItem(
	private val onPostDemand: () -> Unit,
) {
	@Composable
	fun LazyItemScope.Content() {
		EmptyCard(onPostDemand)
	}
}
