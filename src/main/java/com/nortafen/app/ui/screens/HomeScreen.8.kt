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
import com.nortafen.app.ui.theme.Radius

// Pill-shaped selectable chip: filled when selected, outlined otherwise.
@Composable
private fun SolutionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The same shape feeds both clip and border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(Radius.pill)
    // Clip comes first so the fill and the click ripple stay inside the pill, and padding comes
    // last so the padded area is clickable too.
    Box(
        modifier = Modifier.clip(shape).then(
            if (selected) Modifier.background(Brand.blue)
            else Modifier.background(Color.White.copy(alpha = 0.9f)).border(1.dp, Brand.line, shape)
        ).clickable { onClick() }.padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // White text contrasts with the blue fill.
        Text(label, color = if (selected) Color.White else Brand.ink2, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
