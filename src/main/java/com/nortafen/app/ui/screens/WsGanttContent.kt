/*
 * Draws a Gantt timeline inside a BoxWithConstraints: a header row of tick labels, one clickable
 * row per task with a name/date column and a proportional bar, then a canvas of vertical grid
 * lines and a today marker on top. Widths come from the scope's maxWidth minus labelW. Each task's
 * start and due become day indices that are shifted by minDay and divided by span into 0..1
 * fractions. Tapping a row passes its task to onOpenTask.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.WsTask
import com.nortafen.app.ui.theme.Brand

/**
 * 甘特时间轴内容：表头刻度行、每个任务一行（标签 + 条），再叠加网格与今日红线。
 */
class WsGanttContent(
    private val labelW: Dp,
    private val todayF: Float,
    private val rows: List<WsTask>,
    private val tickCount: Int,
    private val minDay: Int,
    private val span: Int,
    private val onOpenTask: (WsTask) -> Unit
) {
    /**
     * Declared as a BoxWithConstraintsScope extension because it reads maxWidth and uses
     * matchParentSize for the overlay canvas.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // trackW：标签区右侧的轨道宽度（至少 48dp）；ganttW 比 trackW 少 30dp 尾部边距，供表头刻度定位。
        val maxW = this.maxWidth
        // Example: maxW 360dp and labelW 120dp give trackW 240dp and ganttW 210dp.
        val trackW = (maxW - labelW).coerceAtLeast(48.dp)
        val tailPad = 30.dp
        val ganttW = (trackW - tailPad).coerceAtLeast(0.dp)

        Column(Modifier.fillMaxWidth()) {
            // 刻度行
            Row(Modifier.fillMaxWidth().padding(bottom = 5.dp), verticalAlignment = Alignment.Bottom) {
                Text("任务", color = Brand.ink3, fontSize = 10.sp, modifier = Modifier.width(labelW))
                BoxWithConstraints(Modifier.weight(1f).height(13.dp)) {
                    // Receives ganttW rather than this box's own width, so tick labels are placed
                    // within the track minus its tail padding.
                    GanttTickLabels(tickCount, ganttW, minDay, span)
                }
            }
            rows.forEach { t ->
                val sD = dayIndex(t.start)
                val eD = dayIndex(t.due)
                // 缺起止日时按两天跨度补齐，起止颠倒则交换
                var d1 = sD ?: ((eD ?: minDay) - 2)
                var d2 = eD ?: (d1 + 2)
                if (d2 < d1) { val tmp = d1; d1 = d2; d2 = tmp }
                // 条的起点与宽度按视窗跨度换算成比例，宽度至少 2%
                val startF = ((d1 - minDay) / span.toFloat()).coerceIn(0f, 1f)
                val widthF = ((d2 - d1 + 1) / span.toFloat()).coerceIn(0.02f, (1f - startF).coerceAtLeast(0.02f))
                // A null overdueDays counts as zero, and a done task is never overdue, so green
                // wins over red.
                val overdue = !t.done && (t.overdueDays ?: 0) > 0
                val barColor = if (t.done) Brand.green else if (overdue) Brand.red else Brand.blue
                // Clipping before clickable keeps the ripple rounded, and the padding after it
                // keeps the vertical padding inside the touch area.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onOpenTask(t) }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.width(labelW).padding(end = 8.dp)) {
                        Text(t.displayName, color = Brand.ink, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${fmtDay(t.start) ?: "—"} → ${fmtDay(t.due) ?: "—"}", color = if (overdue) Brand.red else Brand.ink3, fontSize = 9.5.sp, maxLines = 1)
                    }
                    BoxWithConstraints(Modifier.weight(1f).height(12.dp)) {
                        GanttBar(startF, widthF, barColor)
                    }
                }
            }
        }
        // 网格 + 今日红线：x 从 labelW 起，按 trackW 换算。
        // onDraw 以 remember(trackW, todayF, labelW, tickCount) 缓存，任一变化即重建。
        val onDraw = remember(trackW, todayF, labelW, tickCount) {
            val draw: DrawScope.() -> Unit = {
                val trackPx = labelW.toPx()
                val widthPx = trackW.toPx()
                for (i in 0 until tickCount) {
                    // Example: with tickCount 5, lines fall at fractions 0, 0.25, 0.5, 0.75 and 1
                    // of trackW, so the first and last lines sit on the track's edges.
                    val x = trackPx + widthPx * (i.toFloat() / (tickCount - 1))
                    drawLine(Brand.line.copy(alpha = 0.75f), Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                }
                val todayX = trackPx + widthPx * todayF
                drawLine(Brand.red.copy(alpha = 0.5f), Offset(todayX, 0f), Offset(todayX, size.height), strokeWidth = 1.5.dp.toPx())
            }
            draw
        }
        // Declared after the Column, so it draws over the rows. matchParentSize sizes it to the
        // box without affecting the box's measurement.
        Canvas(modifier = Modifier.matchParentSize(), onDraw = onDraw)
    }
}
