/*
 * Draws one category chip in a lazy row: it reads the key and label at an index, picks the count
 * to show, and styles the chip as selected when its key equals the current filter. Tapping calls
 * onPick with the chip's key, which is null for the all chip.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand

class CategoryChipsItemContent(
    private val items: List<Pair<String?, String>>,
    private val total: Int,
    private val counts: Map<String, Int>,
    private val current: String?,
    private val onPick: (String?) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, and a key missing from counts is shown with a count of
        // 0.
        val (key, label) = items[index]
        // A null key is the "all" chip, which shows the total count
        val n = if (key == null) total else (counts[key] ?: 0)
        // Null equals null, so the all chip is highlighted whenever no filter is set; for example,
        // a null current value selects the chip with key null.
        val sel = current == key
        Text(
            "$label $n",
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (sel) Brand.blue else Color.White)
                .clickable { onPick(key) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (sel) Color.White else Brand.ink2,
            fontSize = 12.5.sp,
        )
    }
}
