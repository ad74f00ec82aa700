/*
 * Draws one tappable pill-shaped label for the market category found at a given position in
 * MarketCategories.TOPS, and passes that category's id to onOpenCategory when tapped. Content is a
 * member extension on LazyItemScope, so it can only be called inside a lazy list item with a
 * HomeCategoryChip as receiver.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius

class HomeCategoryChip(private val onOpenCategory: (Long) -> Unit) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index is expected to lie within TOPS; HomeCategoryRow only passes 0 until TOPS.size.
        val cat = MarketCategories.TOPS[index]
        // Clip comes before background and clickable so the white fill and the press ripple follow
        // the pill outline; padding comes last, so it lies inside the touch area.
        Box(
            Modifier
                .clip(RoundedCornerShape(Radius.pill))
                .background(Color.White)
                .clickable { onOpenCategory(cat.id) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) { Text(cat.name, color = Brand.ink, fontSize = 12.5.sp) }
    }
}
