/*
 * Draws the console's top bar: a bold title, then search, messages and AI chat buttons in one row.
 * It extends LazyItemScope, so it is called from inside a lazy list item, holds no state and only
 * passes taps to its three callbacks.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.components.SearchIconButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

@Composable
internal fun LazyItemScope.ConsoleScreenHeader(
  onSearch: (String) -> Unit,
  onOpenMessages: () -> Unit,
  onOpenAiChat: () -> Unit,
) {
  // Start and top get Space.xl but the end only Space.lg and the bottom nothing, so the gap below
  // the bar comes from whatever the list places next.
  Column(
    modifier = Modifier.fillMaxWidth().padding(
        start = Space.xl, top = Space.xl, end = Space.lg,
      ),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) gives the title all width the buttons leave over, which pushes the three
      // buttons to the row's end.
      Text(
        text = "控制台", fontSize = 26.sp, fontWeight = FontWeight.Bold,
        color = Brand.ink, modifier = Modifier.weight(1f),
      )
      // Opens search with an empty query
      SearchIconButton(onClick = { onSearch("") }, tint = Color.White)
      // Space.sm gaps sit only between the buttons; the weighted title already fills the space
      // before the search button.
      Spacer(Modifier.width(Space.sm))
      // The callback is passed on as is, so the tap runs onOpenMessages directly.
      ConsoleCircleButton(icon = Icons.Filled.Notifications, contentDescription = "消息", onClick = onOpenMessages)
      Spacer(Modifier.width(Space.sm))
      ConsoleCircleButton(icon = Icons.Filled.AutoAwesome, contentDescription = "AI 顾问群", onClick = onOpenAiChat)
    }
  }
}
