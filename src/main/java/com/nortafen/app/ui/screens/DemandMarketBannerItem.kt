/*
 * Renders the market banner as one lazy-list item and passes the post-demand callback through
 * unchanged.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DemandMarketBannerItem(
	private val onPostDemand: () -> Unit,
) {
	@Composable
	fun LazyItemScope.Content() {
		MarketBanner(onPostDemand)
	}
}
