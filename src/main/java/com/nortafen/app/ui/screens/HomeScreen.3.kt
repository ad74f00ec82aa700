package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

// Fixed-width card with a cover image, title, description and an optional tag pill.
@Composable
private fun WideCard(title: String, desc: String, cover: String, tag: String?, onClick: () -> Unit) {
    CyCard(modifier = Modifier.width(220.dp), onClick = onClick) {
        Column {
            RemoteImage(cover, contentDescription = title, modifier = Modifier.fillMaxWidth().height(96.dp))
            Column(modifier = Modifier.padding(Space.md)) {
                // The title is cut to one line and the description to two, which caps the card's
                // height for long text.
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.cardTitle, color = Brand.ink)
                Spacer(Modifier.height(4.dp))
                Text(desc, maxLines = 2, overflow = TextOverflow.Ellipsis, style = Type.cardDesc, color = Brand.ink2)
                Spacer(Modifier.height(Space.sm))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null, empty or whitespace-only tag drops both the pill and its spacer, so
                    // the trailing text starts at the row's left edge.
                    if (!tag.isNullOrBlank()) {
                        PillTag(tag, Brand.blue, Brand.blueLight)
                        Spacer(Modifier.width(Space.sm))
                    }
                    Text("网页版详情 ›", fontSize = 11.sp, color = Brand.ink3)
                }
            }
        }
    }
}

/**
 * Small rounded white cell with a bold value above a short label.
 */
@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    // Order matters: clip comes before background so the white fill takes the rounded corners, and
    // padding comes after it so the fill stays under the padding. The caller's modifier is applied
    // first, so its size or weight holds for the clipped shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(Radius.md))
            .background(Color.White)
            .padding(Space.md)
    ) {
        Text(value, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Brand.blue)
        Spacer(Modifier.height(3.dp))
        Text(label, fontSize = 11.sp, color = Brand.ink2, lineHeight = 15.sp)
    }
}
