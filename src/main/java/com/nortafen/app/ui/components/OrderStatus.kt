package com.nortafen.app.ui.components

import androidx.compose.ui.graphics.Color
import com.nortafen.app.ui.theme.Brand

/** 订单状态配色（状态名见 Order.ALL_STATUS）；未知状态用中性色。 */
fun orderStatusColor(status: String): Color = when (status) {
    "待付款", "待确认收款" -> Brand.orange
    "待服务", "服务中" -> Brand.blue
    "已完成" -> Brand.green
    "退款中", "已退款" -> Brand.red
    "已取消", "已关闭" -> Brand.ink3
    else -> Brand.ink2
}
