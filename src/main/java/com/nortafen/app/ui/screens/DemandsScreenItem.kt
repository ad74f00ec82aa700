/*
 * Renders the page selector for a list of demands, reading and writing a 1-based page number held
 * in a caller-owned MutableState, so each tap updates that state directly and recomposes whatever
 * observes it.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand

// Pager row: one pill per page for up to 7 pages, otherwise prev/next buttons around a counter.
@Composable
internal fun LazyItemScope.DemandsPager(pageCount: Int, page: MutableState<Int>) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        // The threshold is inclusive: 7 pages gives seven pills, 8 switches to arrows; a pageCount
        // of zero or less yields an empty range, so nothing is drawn.
        if (pageCount <= 7) {
            for (p in 1..pageCount) {
                // If page.value lies outside 1..pageCount, no pill is highlighted.
                val sel = p == page.value
                // Clip comes before background so the fill is rounded, and clickable sits before
                // the inner padding, so the tap area covers the whole pill but not its 3dp outer
                // margin.
                Text(
                    "$p",
                    Modifier.padding(horizontal = 3.dp).clip(RoundedCornerShape(50))
                        .background(if (sel) Brand.blue else Color.White).clickable { page.value = p }
                        .padding(horizontal = 11.dp, vertical = 6.dp),
                    color = if (sel) Color.White else Brand.ink2, fontSize = 12.5.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        } else {
            // The guard repeats the enabled check, so page never drops below 1; on page 1 the
            // button is disabled.
            androidx.compose.material3.TextButton(
                onClick = { if (page.value > 1) page.value -= 1 },
                enabled = page.value > 1
            ) { androidx.compose.material3.Text("◀", color = Brand.ink2) }
            // The counter is not clamped, so it shows page.value as stored, e.g. "3 / 12".
            androidx.compose.material3.Text(
                "${page.value} / $pageCount",
                modifier = Modifier.padding(horizontal = 10.dp),
                color = Brand.ink2, fontSize = 13.sp
            )
            // On page 12 of 12 the button is disabled and the guard stops page going past
            // pageCount.
            androidx.compose.material3.TextButton(
                onClick = { if (page.value < pageCount) page.value += 1 },
                enabled = page.value < pageCount
            ) {
                androidx.compose.material3.Text(
                    "▶",
                    color = Brand.ink2
                )
            }
        }
    }
}
