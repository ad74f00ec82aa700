/*
 * Renders a raw rich-text string as a vertical stack of parts. RichHtml.segments splits the
 * string; HTML segments go to the platform HtmlContent view, and table segments are drawn natively
 * by SimpleTable. The table is clipped to rounded corners over a Brand.line background, so the 1dp
 * boxes between rows read as divider lines.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.RichHtml
import com.nortafen.app.data.RichSegment
import com.nortafen.app.platform.HtmlContent
import com.nortafen.app.ui.theme.Brand

/** 展示富文本原始输出（保留 HTML 格式与表格） */
@Composable
fun RichTextBlock(raw: String, modifier: Modifier = Modifier) {
    // Keyed on raw, so parsing reruns only when the string changes, not on every recomposition.
    val segments = remember(raw) { RichHtml.segments(raw) }
    Column(modifier = modifier.fillMaxWidth()) {
        // A spacer is placed before every segment except the first, so three segments get two 10dp
        // gaps.
        segments.forEachIndexed { index, seg ->
            if (index > 0) Spacer(Modifier.height(10.dp))
            when (seg) {
                is RichSegment.Html -> HtmlContent(seg.html, Modifier.fillMaxWidth())
                is RichSegment.Table -> SimpleTable(seg.head, seg.body)
            }
        }
    }
}

@Composable
private fun SimpleTable(head: List<String>, body: List<List<String>>) {
    // Column count is the widest of the header and all body rows, and at least 1. For example, a
    // header of 2 and rows of 3 and 1 give 3 columns. Shorter rows are padded with empty cells
    // through getOrElse, and an empty table still lays out 1 column.
    val cols = maxOf(head.size, body.maxOfOrNull { it.size } ?: 0).coerceAtLeast(1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Brand.line),
    ) {
        // An all-blank header is skipped entirely.
        if (head.any { it.isNotBlank() }) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brand.blueLight)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                // weight(1f) gives every column an equal share of the width, whatever the text
                // length.
                for (i in 0 until cols) {
                    Text(
                        text = head.getOrElse(i) { "" },
                        modifier = Modifier.weight(1f),
                        color = Brand.blue,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 15.sp,
                    )
                }
            }
        }
        // A divider comes before each body row, but the first row gets none when no header is
        // shown, so lines only ever separate two rows.
        body.forEachIndexed { rowIdx, row ->
            if (rowIdx > 0 || head.any { it.isNotBlank() }) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Brand.line),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                for (i in 0 until cols) {
                    Text(
                        text = row.getOrElse(i) { "" },
                        modifier = Modifier.weight(1f),
                        color = Brand.ink2,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}
