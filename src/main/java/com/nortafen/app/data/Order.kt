/*
 * Holds one order built from a JSONObject and works out display text for payment state, payment
 * method and title. `from` turns the payments array into Payment objects and reads product id and
 * name from a nested object. The `paid`, `needPay`, `payStatusText` and `payMethodText` getters
 * are recomputed on every access from the stored fields, so they never go stale.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

data class Order(
    val id: Long,
    val createdAt: String? = null,
    val category: String = "",
    val status: String = "",
    val amount: Double? = null,
    val paidAmount: Double? = null,
    val payMethod: String? = null,
    val balanceDeducted: Double? = null,
    val remark: String? = null,
    val skuId: String? = null,
    val qty: Int = 1,
    val dueDate: String? = null,
    val productId: Long = 0,
    val productName: String = "",
    val payments: List<Payment> = emptyList()
) {
    /**
     * An empty payments list counts as unpaid; a single successful record is enough to count as
     * paid.
     */
    val paid: Boolean get() = payments.any { it.successful }
    /**
     * A successful payment overrides a status in NEED_PAY_STATUS, so a paid "待付款" order is not
     * reported as needing payment.
     */
    val needPay: Boolean get() = !paid && status in NEED_PAY_STATUS

    /** 有成功支付记录=已支付；未支付且状态需付款=待支付；其余=无需支付 */
    val payStatusText: String
        get() = when {
            paid -> "已支付"
            needPay -> "待支付"
            else -> "无需支付"
        }

    /** 有余额抵扣时展示「余额」或「余额+支付宝」，否则用 ud_zhifufangshi */
    val payMethodText: String
        get() {
            val ud = payMethod.orEmpty().trim()
            val rm = remark.orEmpty()
            // A null deduction is treated as 0.0, so only a remark mentioning balance payment can
            // mark a balance offset in that case.
            val offset = (balanceDeducted ?: 0.0) > 0 ||
                rm.contains("余额抵扣") || rm.contains("余额支付")
            return when {
                offset -> when {
                    // An explicit balance-style method is kept as given.
                    ud == "余额" || ud == "余额+支付宝" -> ud
                    rm.contains("余额全额支付") -> "余额"
                    // For example, remark "余额抵扣", a blank payMethod and one payment record give
                    // "余额+支付宝".
                    payments.isNotEmpty() -> "余额+支付宝"
                    else -> "余额"
                }
                ud.isNotBlank() -> ud
                else -> "—"
            }
        }

    /**
     * For example, blank productName, blank category and id 7 give "订单 #7".
     */
    val title: String
        get() = productName.ifBlank { "${category.ifBlank { "订单" }} #$id" }

    companion object {
        val NEED_PAY_STATUS = setOf("待付款", "待支付")
        val ALL_STATUS = listOf("全部", "待付款", "待确认收款", "待服务", "服务中", "已完成", "已取消", "已关闭", "退款中", "已退款")

        fun from(o: JSONObject): Order {
            val pcArr = o.optJSONArray("payments")
            val payments = buildList {
                // A missing array gives an empty list, and entries that are not objects are
                // skipped.
                if (pcArr != null) for (i in 0 until pcArr.length()) {
                    pcArr.optJSONObject(i)?.let { add(Payment.from(it)) }
                }
            }
            // Product id and name come from this nested object, not from top-level keys.
            val product = o.optJSONObject("ud_chanpinguanlix_2da7e1")
            return Order(
                id = Json.long(o, "id"),
                createdAt = Json.strOrNull(o, "created_at"),
                category = Json.str(o, "ud_fenlei_005b78"),
                status = Json.str(o, "ud_dingdanzhuangtai_c8f20e"),
                amount = Json.dblOrNull(o, "ud_dingdanjine_6302b6"),
                paidAmount = Json.dblOrNull(o, "ud_shifujine_dacb6b"),
                payMethod = Json.strOrNull(o, "ud_zhifufangshi_66c148"),
                balanceDeducted = Json.dblOrNull(o, "ud_yuedikoujine"),
                remark = Json.strOrNull(o, "ud_yonghubeizhu_488d22"),
                skuId = Json.strOrNull(o, "ud_guige_886a0d"),
                qty = Json.int(o, "ud_chanpinshuliang_2553ca", 1),
                dueDate = Json.strOrNull(o, "ud_daoqiriqi_8efbb8"),
                productId = Json.long(product, "id"),
                productName = Json.str(product, "chanpinmingcheng"),
                payments = payments
            )
        }
    }
}
