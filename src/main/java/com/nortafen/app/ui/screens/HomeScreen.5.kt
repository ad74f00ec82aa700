package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/** Lays out the product entries in rows of four, each an icon tile above a label;
 *  short rows are padded with empty cells. */
@Composable
private fun ProductEntries(entries: List<FunEntry>) {
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
    // The last chunk may hold fewer than four entries, and an empty list draws no rows at all.
    entries.chunked(4).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = Space.md),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Equal weights split the row into four equal columns.
            row.forEach { e ->
                Column(
                    modifier = Modifier.weight(1f).clickable { e.onClick() }.padding(vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // rounded white square holding the blue icon
                    Box(
                        modifier = Modifier.size(44.dp)
                            .clip(RoundedCornerShape(Radius.md))
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(e.icon, contentDescription = e.label,
                            modifier = Modifier.size(22.dp), tint = Brand.blue)
                    }
                    Spacer(Modifier.height(6.dp))
                    // One line with an ellipsis keeps every cell the same height, so a long label
                    // cannot push its row out of line.
                    Text(e.label, color = Brand.ink, fontSize = 11.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Filler cells take the same weight as real ones, so a short last row keeps
            // quarter-width cells instead of stretching them. With 6 entries, the second row holds
            // 2 and gets 2 spacers.
            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    } // Column
}
