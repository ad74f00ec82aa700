/*
 * Draws one chip of a lazy row. It reads the label at index i from items and highlights it when it
 * equals selected. Taps are reported back through onPick.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius

private class ChipRowItem(
    private val items: List<String>,
    private val selected: String,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws IndexOutOfBoundsException.
        val s = items[i]
        // Selection is plain string equality, so duplicate labels all highlight together.
        val areEqual = selected == s
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.pill))
                .background(if (areEqual) Brand.blue else Color.White)
                .clickable { onPick(s) }
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // maxLines = 1 keeps every chip one line tall, so longer labels are cut off.
            Text(
                s,
                color = if (areEqual) Color.White else Brand.ink2,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
