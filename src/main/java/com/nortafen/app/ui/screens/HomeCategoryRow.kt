/*
 * Shows every category in MarketCategories.TOPS as a horizontally scrolling row of chips and
 * forwards taps to onOpenCategory. One HomeCategoryChip is built per composition and shared by all
 * items, because it holds only the callback.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.theme.Space

class HomeCategoryRow(private val onOpenCategory: (Long) -> Unit) {
    @Composable
    fun Content() {
        val chip = HomeCategoryChip(onOpenCategory)
        LazyRow(
            contentPadding = PaddingValues(horizontal = Space.lg, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
        ) {
            // The item count comes from TOPS.size, so each index matches an entry the chip can
            // look up.
            items(MarketCategories.TOPS.size) { index ->
                // Content is a member extension of LazyItemScope, so the chip must be the dispatch receiver
                with(chip) { Content(index) }
            }
        }
    }
}
