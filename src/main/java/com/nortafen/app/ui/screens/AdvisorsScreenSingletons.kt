/*
 * Supplies a single composable hint line naming what the advisor search matches, in the muted ink3
 * color.
 */
package com.nortafen.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand

object AdvisorsScreenSingletons {
  internal var lambda_1: @Composable () -> Unit = {
    Text(text = "搜姓名、职位或专长，例如：知产 / 财税 / 安全", color = Brand.ink3, fontSize = 12.5.sp)
  }
}
