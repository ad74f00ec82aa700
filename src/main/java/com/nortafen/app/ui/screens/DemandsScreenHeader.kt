/*
 * Draws the demand list header from caller-owned state: the market link always shows, and the
 * count plus post link appear only while total is positive. Clicks call the supplied callbacks
 * directly.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand

// 列表头：“需求市场”链接；有数据时再显示计数和“发布需求”入口。
class DemandsScreenHeader(
    private val onOpenMarket: () -> Unit,
    private val onPostDemand: () -> Unit,
    private val total: MutableState<Int>,
    private val loading: MutableState<Boolean>,
) {
@Composable
operator fun invoke() {
                Text(
                    "需求市场",
                    color = Brand.blue, fontSize = 12.5.sp,
                    modifier = Modifier.clickable { onOpenMarket() },
                )
                if (total.value > 0) {
                    Spacer(Modifier.width(10.dp))
                    // Loading is checked only inside the positive-total branch, so during a reload
                    // the row stays visible with its loading label; total 12 shows 共 12 条 once
                    // loading is false.
                    Text(if (loading.value) "加载中…" else "共 ${total.value} 条", color = Brand.ink3, fontSize = 12.5.sp)
                    Spacer(Modifier.width(10.dp))
                    Text("＋ 发布需求", color = Brand.blue, fontSize = 12.5.sp,
                        modifier = Modifier.clickable { onPostDemand() })
                }
}
}
