/*
 * Draws one Gantt row inside a BoxWithConstraints: a full-width rounded track, then a bar of the
 * same height whose start and length are fractions of maxWidth.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.nortafen.app.ui.theme.Brand

/** 甘特条：底轨 + 比例定位的实色条。 */
@Composable
internal fun BoxWithConstraintsScope.GanttBar(leftF: Float, widthF: Float, barColor: Color) {
    // The background track spans the whole width.
    Box(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Brand.bg),
    )
    // Drawn after the track so it paints on top; with maxWidth 300.dp, leftF 0.2 and widthF 0.5
    // the bar starts at 60.dp and is 150.dp wide.
    Box(
        Modifier
            .offset(x = maxWidth * leftF)
            .width(maxWidth * widthF)
            .height(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(barColor),
    )
}
