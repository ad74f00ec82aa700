package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/* ---- sub-category filter chip ---- */
@Composable
private fun SubCatChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Radius.pill)
    // Same modifier order as Chip, but selected fills with the caller's solid color instead of the
    // gradient.
    Box(
        Modifier.clip(shape)
            .then(if (selected) Modifier.background(color) else Modifier.background(Color.White).border(1.dp, Brand.line, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // White text only sits on the filled selected state; it would vanish on the white
        // unselected background.
        Text(label, color = if (selected) Color.White else Brand.ink2, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/* ---- shared gradient chip ---- */
@Composable
fun Chip(label: String, selected: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    // The same shape goes to clip and border so the unselected outline follows the rounded edge.
    val shape = RoundedCornerShape(Radius.pill)
    // Order matters: clip comes first so the fill and click ripple stay inside the pill, and
    // padding follows clickable so the padded area is tappable too.
    Box(
        Modifier
            .clip(shape)
            .then(if (selected) Modifier.background(Grad.cta) else Modifier.background(Color.White).border(1.dp, Brand.line, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) Space.md else 14.dp, vertical = if (compact) 6.dp else 8.dp),
    ) {
        Text(
            label,
            color = if (selected) Color.White else Brand.ink2,
            fontSize = if (compact) 12.5.sp else 13.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
