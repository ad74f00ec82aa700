/*
 * After an Alipay payment, reloads the order into shared state and always shows the success
 * message, whether or not the reload worked.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Order

// 支付宝支付后刷新订单，并提示支付成功。
internal suspend fun confirmOrderAlipay(
    o: Order,
    orderState: MutableState<Order?>,
    payMsg: MutableState<String>,
    payMsgError: MutableState<Boolean>,
) {
    // Any fetch failure turns into null, so the order already in orderState stays as it was.
    val r = runCatching { NortafenApi.fetchOrder(o.id) }.getOrNull()
    r?.let { orderState.value = it }
    payMsg.value = "支付成功，顾问将在 1 个工作日内与你对接。"
    payMsgError.value = false
}
