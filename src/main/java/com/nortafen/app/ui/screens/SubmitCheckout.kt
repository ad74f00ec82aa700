/*
 * Places a checkout order from the form state: it builds a remark text, creates the order, then
 * writes the remark and form params back to that order, and finally hands the new id to the
 * caller. Any error lands in submitError, and submitting is cleared in every case.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.OrderField
import com.nortafen.app.data.OrderForm

internal suspend fun submitCheckout(
    productId: Long, skuId: Long,
    onCreated: (Long, Boolean) -> Unit,
    fields: MutableState<List<OrderField>>,
    values: MutableState<Map<String, String>>,
    contact: MutableState<String>,
    note: MutableState<String>,
    qty: MutableState<Int>,
    phone: MutableState<String>,
    payOffline: MutableState<Boolean>,
    submitError: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        // 下单备注 = 业务字段文本摘要 + 联系人 + 补充说明
        val textSlots = OrderForm.summary(fields.value, values.value).ifBlank { null }
        // Blank contact or note become null and are dropped by listOfNotNull, so a lone note "加急"
        // gives the remark "加急" with no separators.
        val contactText = contact.value.takeIf { it.isNotBlank() }?.let { "联系人：$it" }
        val noteText = note.value.takeIf { it.isNotBlank() }
        val remark = listOfNotNull(textSlots, contactText, noteText).joinToString("；")

        // 先建单拿到订单号，再写回备注和订单参数；写回失败不影响下单
        val orderId = NortafenApi.createOrderViaFlow(productId, skuId, qty.value, phone.value,
            if (payOffline.value) "对公转账" else "支付宝")
        runCatching { NortafenApi.writeOrderNote(orderId, remark) }
        runCatching { NortafenApi.writeOrderParams(orderId, OrderForm.buildParams(fields.value, values.value)) }
        onCreated(orderId, payOffline.value)
    } catch (e: Exception) { submitError.value = e.message ?: "下单失败，请稍后重试"
    } finally { submitting.value = false }
}
