/*
 * Supplies a single composable placeholder line that is shown when an advisor's related content
 * cannot be read.
 */
package com.nortafen.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand

object AdvisorDetailScreenSingletons {
  internal var lambda_1: @Composable () -> Unit = {
    Text(text = "关联内容暂时读取不到，稍后刷新试试。", color = Brand.ink3, fontSize = 12.5.sp)
  }
}
