/*
 * Renders the demand card at index i of the filtered list inside a padded Box, and a click opens
 * that demand by its id.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.Demand
import com.nortafen.app.ui.theme.Space

internal class DemandMarketListItem(
	private val filtered: List<Demand>,
	private val onOpenDemand: (Long) -> Unit,
) {
	@Composable
	fun LazyItemScope.Content(i: Int) {
		Box(Modifier.padding(horizontal = Space.lg, vertical = 2.dp)) {
			// Keying remember on the callback, the list and i rebuilds the click lambda only when
			// one of them changes. i must be within filtered's bounds or the lookup throws.
			MarketDemandCard(d = filtered[i], onClick = remember(onOpenDemand, filtered, i) { { onOpenDemand(filtered[i].id) } })
		}
	}
}
