/*
 * Renders one row of a lazy list: invoke takes the IpRight at index i, shows it as an IpCard
 * inside a padded Box, and passes that same item to onOpenIp when the card is clicked.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.IpRight
import com.nortafen.app.ui.theme.Space

class IpOverviewItemContent(
    private val items: List<IpRight>,
    private val onOpenIp: (IpRight) -> Unit,
) {
    @androidx.compose.runtime.Composable
    fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // i must lie within items' bounds, or this lookup throws.
        val right = items[i]
        // Each card sits in its own box with horizontal padding and a small gap below
        Box(Modifier.padding(start = Space.lg, end = Space.lg, bottom = 9.dp), contentAlignment = Alignment.TopStart) {
            IpCard(right) { onOpenIp(right) }
        }
    }
}
