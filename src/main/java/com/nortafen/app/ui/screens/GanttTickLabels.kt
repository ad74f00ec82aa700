/*
 * Spreads tickCount date labels evenly across maxWidth, each naming the day at the same fraction
 * of span after minDay, formatted by monthDay.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand

/** 日期轴刻度文字。最后一个刻度的位置取 lastTickX。 */
@Composable
internal fun BoxWithConstraintsScope.GanttTickLabels(tickCount: Int, lastTickX: Dp, minDay: Int, span: Int) {
    for (i in 0 until tickCount) {
        // With tickCount 5 and span 28, tick 2 has f 0.5 and shows minDay + 14.
        val f = i.toFloat() / (tickCount - 1)   // 均分
        // The last tick uses the caller's lastTickX instead of the full width.
        val x = if (i == tickCount - 1) lastTickX else maxWidth * f   // 末刻度用 lastTickX
        val label = monthDay(minDay + (span * f).toInt())
        Text(
            label,
            modifier = Modifier.offset(x = x),
            color = Brand.ink3, fontSize = 9.sp, maxLines = 1,
        )
    }
}
