/*
 * Fetches the order and then the wallet balance, and writes each into its state only when that
 * call succeeds. It then sets the payment message and error flag from the fetched order's paid
 * flag.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Order
import com.nortafen.app.data.WalletApi

// 刷新订单与钱包余额，并提示是否已查到支付记录。
internal suspend fun refreshOrderPayment(
    orderId: Long,
    orderState: MutableState<Order?>,
    balanceState: MutableState<Double?>,
    payMsg: MutableState<String>,
    payMsgError: MutableState<Boolean>,
) {
    val refreshed = try {
        NortafenApi.fetchOrder(orderId)
    } catch (e: Exception) {
        null
    }
    refreshed?.let { orderState.value = it }
    // A failed balance call leaves the previous balance in place.
    runCatching { WalletApi.balance().balance }.getOrNull()?.let { balanceState.value = it }
    // A failed order fetch leaves refreshed null, so the user sees the not-found text and the
    // error flag is set.
    payMsg.value = if (refreshed?.paid == true) "支付成功。" else "暂未查到支付记录，稍后再试。"
    payMsgError.value = refreshed?.paid != true
}
