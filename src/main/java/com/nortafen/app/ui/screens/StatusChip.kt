/*
 * Draws one status chip in a lazy list, showing the entry of Order.ALL_STATUS at that index and
 * highlighting it when it equals the shared status state. A click writes the status into that
 * state, which recomposes every chip so that only the matching one appears selected.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Order
import com.nortafen.app.ui.theme.Brand

internal class StatusChip(
    private val status: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be a valid position in Order.ALL_STATUS.
        val s = Order.ALL_STATUS[index]
        val selected = status.value == s
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) Brand.blue else Brand.blue.copy(alpha = 0.07f))
                    .clickable { status.value = s }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) { Text(s, color = if (selected) Color.White else Brand.ink2, fontSize = 13.sp) }
    }
}
