/*
 * Provides composable icon slots for the AI chat screen. Four slots take a tint from the caller
 * and forward it to ThinkIcon, SpeakerIcon or the Material delete icon. The back-arrow slot takes
 * no parameter.
 */
package com.nortafen.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import com.nortafen.app.ui.theme.Brand

object AiChatScreenSingletons {
  // Icon slots receive the tint chosen by the caller.
  internal var lambda_1: @Composable (Color) -> Unit = { tint: Color ->
    ThinkIcon(tint)
  }

  internal var lambda_2: @Composable (Color) -> Unit = { tint: Color ->
    SpeakerIcon(tint)
  }

  /**
   * Sized to 18dp; the content description gives screen readers a label for clearing the chat
   * record.
   */
  internal var lambda_3: @Composable (Color) -> Unit = { tint: Color ->
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = "清空记录",
      modifier = Modifier.size(18.dp),
      tint = tint
    )
  }

  /**
   * Ignores caller tint and always uses Brand.ink; the auto-mirrored arrow flips in right-to-left
   * layouts.
   */
  internal var lambda_4: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      tint = Brand.ink
    )
  }

  /**
   * Differs from lambda_2 only by passing 13.dp as a second argument to SpeakerIcon.
   */
  internal var lambda_5: @Composable (Color) -> Unit = { tint: Color ->
    SpeakerIcon(tint, 13.dp)
  }
}
