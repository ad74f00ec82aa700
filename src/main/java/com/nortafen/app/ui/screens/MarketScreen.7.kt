package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// The row of tool cards and the horizontally scrolling row of sub-category chips.

@Composable
private fun ToolCards(list: List<ToolEntry>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Space.lg, top = Space.md, end = Space.lg, bottom = Space.sm),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card takes weight 1. With fewer than two entries, the spacers below fill the
        // missing slots, so one card still gets half the row. With more than two, repeat gets a
        // negative count and adds nothing, so all cards split the row equally.
        list.forEach { entry ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Radius.md))
                    .background(Color.White)
                    .clickable { entry.onClick() }
                    .padding(Space.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brand.blueLight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(entry.badge, color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(Space.sm))
                Text(entry.title, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // At most two lines of 15.sp, so the description stays within 30.sp of height.
                Text(entry.desc, color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Text(entry.action, color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // keep both cards the same width when list shorter than 2
        repeat(2 - list.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
private fun SubCatChips(list: List<MarketCategories.Cat>, sel: Long?, accent: Long, onSelect: (Long?) -> Unit) {
    val palette = CategoryStyle.of(accent)
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = Space.sm, bottom = Space.sm),
        contentPadding = PaddingValues(horizontal = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        // The leading chip stands for "no sub-category" and sends null. Selected chips swap ink
        // and surface, so this one turns dark when nothing is selected.
        item { SubCatChip("全部", if (sel == null) Brand.ink else Brand.surface, if (sel == null) Brand.surface else Brand.ink, palette) { onSelect(null) } }
        // Items are keyed by index, so reordering the list changes which slot each chip occupies.
        items(list.size) { i ->
            val c = list[i]
            // A chip is highlighted by id equality with sel, so chips that share an id highlight
            // together.
            SubCatChip(c.label, if (sel == c.id) palette.deep else Brand.surface, if (sel == c.id) Brand.surface else Brand.ink, palette) { onSelect(c.id) }
        }
    }
}

@Composable
private fun SubCatChip(label: String, bg: androidx.compose.ui.graphics.Color, fg: androidx.compose.ui.graphics.Color, palette: CategoryStyle.Style, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the touch ripple stay inside the
    // pill. The padding comes after clickable, so the whole padded area is tappable.
    Box(modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).background(bg).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
