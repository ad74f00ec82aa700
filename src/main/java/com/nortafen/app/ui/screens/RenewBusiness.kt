/*
 * Calls BusinessApi to renew the business and routes the result: it opens the order when an id
 * comes back, and otherwise writes a message into renewError.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.BusinessApi
import com.nortafen.app.data.BusinessDetail

internal suspend fun renewBusiness(
    b: BusinessDetail,
    onOpenOrder: (Long) -> Unit,
    renewError: MutableState<String>,
    renewing: MutableState<Boolean>,
) {
    try {
        val r = BusinessApi.renewByBusiness(b.id)
        // Branches are checked in order, so needLogin wins over a failed status, and a success
        // without an order id still reports text.
        when {
            r.needLogin -> renewError.value = "请先登录"
            !r.ok -> renewError.value = r.message.ifBlank { "续费下单失败，请稍后重试" }
            r.mallOrderId != null -> onOpenOrder(r.mallOrderId)
            else -> renewError.value = r.message.ifBlank { "续费单已生成" }
        }
    } catch (e: Exception) {
        renewError.value = e.message ?: "续费下单失败，请稍后重试"
    } finally {
        // Always clear the in-progress flag, even when an error is rethrown
        renewing.value = false
    }
}
