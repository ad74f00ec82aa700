package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Tile for a single business entry: its colours follow the entry's category,
// and tapping the tile runs the supplied callback.
@Composable
private fun BizTile(item: BizItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // With no category, accent and tint fall back to the brand blue pair.
    val accent = item.catId?.let { CategoryStyle.of(it).accent } ?: Brand.blue
    val tint   = item.catId?.let { CategoryStyle.of(it).tint  } ?: Brand.blueLight
    // Clip precedes background and clickable so the tint and ripple stay inside the rounded
    // corners; clickable precedes padding so the padded margin is tappable too.
    Column(modifier = modifier
        .clip(RoundedCornerShape(Radius.md))
        .background(tint)
        .clickable { onClick() }
        .padding(Space.md), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(item.title, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        // Long descriptions stop at four lines with an ellipsis, bounding tile height.
        Text(item.desc, color = Brand.ink2, fontSize = 11.sp, lineHeight = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 4)
    }
}
