package com.nortafen.app.data

import com.nortafen.app.json.JSONArray
import com.nortafen.app.json.JSONObject
import com.nortafen.app.platform.nowMillis

object NortafenApi {

    // ---- 订单参数（ud_dingdanliebiao_454923.xiadancanshu，jsonb 订单提交参数）----
    /** 把结构化订单参数（JSON 数组）写入该订单的 xiadancanshu 并回读校验。 */
    suspend fun writeOrderParams(orderId: Long, params: JSONArray): Boolean {
        // Returns false without any request for a non-positive id or an empty array.
        if (orderId <= 0L || params.length() == 0) return false
        val updRes = Gql.call(
            """mutation(${'$'}id: bigint!, ${'$'}v: jsonb!) {
            update_ud_dingdanliebiao_454923(where: { id: { _eq: ${'$'}id } }, _set: { xiadancanshu: ${'$'}v }) { affected_rows }
        }""".trimIndent(),
            mapOf("id" to orderId, "v" to params),
        ) as JSONObject
        val upd = updRes.optJSONObject("update_ud_dingdanliebiao_454923")
        // Zero affected rows means no order matched, so the read-back is skipped.
        if (Json.int(upd, "affected_rows", 0) <= 0) return false
        // 回读校验
        val chk = Gql.call(
            """query(${'$'}id: bigint!) { o: ud_dingdanliebiao_454923(where: { id: { _eq: ${'$'}id } }, limit: 1) { xiadancanshu } }""",
            mapOf("id" to orderId),
        ) as JSONObject
        // The write counts as verified only when the stored array has the same length as the one
        // sent. A missing row or field yields null, which never equals a length.
        return chk.optJSONArray("o")?.optJSONObject(0)?.optJSONArray("xiadancanshu")?.length() == params.length()
    }

    // ---- 业务续费流 ----
    // 直接返回新订单 id。

    /** 触发云端业务续费流。已有待付续费订单时直接复用，避免重复续费单。 */
    suspend fun renewBusinessViaFlow(businessId: Long, accountId: Long, phone: String): Long {
        // Any lookup failure returns null here, so a failed check falls through to creating a new
        // renewal order.
        pendingRenewOrder(businessId)?.let { return it }
        val out = invokeFlow(
                "6e86f709-e088-49b8-a012-3bee0743c8f9",
                JSONObject().put("ywid", businessId).put("muwh059n", accountId).put("phone", phone).put("note", "APP 业务详情页续费"),
            )
        // The order id may be top-level or nested under "output". A zero or missing ddid at both
        // places throws.
        return out.optLong("ddid", 0).takeIf { it > 0 }
            ?: out.optJSONObject("output")?.optLong("ddid", 0)?.takeIf { it > 0 }
            ?: throw ApiException("服务端未返回订单号")
    }

    private suspend fun pendingRenewOrder(businessId: Long): Long? {
        if (businessId <= 0) return null
        return try {
            val res = Gql.call(
                """query(${'$'}b: bigint!) {
                rows: ud_dingdanliebiao_454923(
                    where: {
                        ud_yewuguanli002dyewu_yewuguanli_9de4a6: { _eq: ${'$'}b }
                        ud_dingdanzhuangtai_c8f20e: { _eq: "待付款" }
                        ud_fenlei_005b78: { _eq: "续费订单" }
                    },
                    order_by: { id: desc }, limit: 1) { id }
            }""".trimIndent(),
                mapOf("b" to businessId),
            ) as JSONObject
            res.optJSONArray("rows")?.takeIf { it.length() > 0 }?.optJSONObject(0)?.optLong("id", 0L)?.takeIf { it > 0 }
        } catch (_: Exception) {
            null
        }
    }

    // ---- Alipay / WeChat payment and order status ----
    /** Returns (formHtml, returnUrl) for an order; throws [ApiException] when
     *  the gateway returns no checkout form. */
    suspend fun alipayTrade(orderId: Long, amount: Double): Pair<String, String> {
        val biz = JSONObject()
            .put("out_trade_no", orderId.toString())
            .put("product_code", "FAST_INSTANT_TRADE_PAY")
            .put("subject", "示例云服务 订单 #$orderId")
            .put("total_amount", amount)
        val returnUrl = "https://www.shop.example/order.html?id=$orderId&pay=return"
        val t = Gql.call(
            """mutation(${'$'}b: PayBizContentInput!, ${'$'}r: String){ alipayTrade(bizContent: ${'$'}b, returnUrl: ${'$'}r) }""".trimIndent(),
            mapOf("b" to biz, "r" to returnUrl),
        ) as JSONObject
        val handoff = t.optJSONArray("alipayTrade")
            ?: throw ApiException("支付通道没有返回支付宝收银台表单")
        val formHtml = if (handoff.length() > 0) handoff.optString(0) else ""
        val returnedReturnUrl = if (handoff.length() > 1) handoff.optString(1) else ""
        if (!formHtml.contains("<form", ignoreCase = true)) {
            throw ApiException("支付通道没有返回支付宝收银台表单")
        }
        // The second value is the URL the gateway returned, empty if absent, not the local
        // returnUrl.
        return Pair(formHtml, returnedReturnUrl)
    }

    /** Returns the signed Alipay app order string, or null when the gateway
     *  doesn't offer app payments or returns no signed string. */
    suspend fun alipayAppOrderStr(orderId: Long, amount: Double): String? {
        val biz = JSONObject()
            .put("out_trade_no", orderId.toString())
            .put("product_code", "QUICK_MSECURITY_PAY")
            .put("subject", "示例云服务 订单 #$orderId")
            .put("total_amount", amount)
        return try {
            val t = Gql.call(
                """mutation(${'$'}b: PayBizContentInput!){ alipayAppTrade(bizContent: ${'$'}b) }""".trimIndent(),
                mapOf("b" to biz),
            ) as JSONObject
            val raw = t.opt("alipayAppTrade")
            val s = when (raw) {
                is String -> raw
                is JSONArray -> if (raw.length() > 0) raw.optString(0) else ""
                else -> ""
            }
            // Only a string containing both "&" and "sign" is returned. Anything else becomes
            // null.
            s.takeIf { it.contains("&") && it.contains("sign") }
        } catch (e: ApiException) {
            // A gateway whose schema lacks alipayAppTrade maps to null. Every other API error
            // still propagates.
            if (e.message?.contains("FieldUndefined") == true ||
                e.message?.contains("is undefined") == true
            ) null else throw e
        }
    }

    suspend fun wechatH5Url(orderId: Long, amountYuan: Double): String {
        // Math.rint avoids truncating float error: 19.99 * 100 is 1998.9999999999998, which rounds
        // to 1999 fen where toInt alone would give 1998.
        val totalFen = Math.rint(amountYuan * 100).toInt()
        // The millisecond suffix gives each attempt on the same order a distinct trade number,
        // e.g. "SSYQ42T" plus the current millis.
        val outTradeNo = "SSYQ${orderId}T${nowMillis()}"
        val t = Gql.call(
            """mutation(${'$'}a: Int!, ${'$'}n: String!, ${'$'}desc: String!){
            mobileWechatPaymentUrl(amount: ${'$'}a, outTradeNo: ${'$'}n, description: ${'$'}desc) { h5Url }
        }""".trimIndent(),
            mapOf("a" to totalFen, "n" to outTradeNo, "desc" to "示例云服务 订单 #$orderId"),
        ) as JSONObject
        return Json.strOrNull(t.optJSONObject("mobileWechatPaymentUrl"), "h5Url")
            ?: throw ApiException("支付通道没有返回跳转地址")
    }

    /** Returns true once the order is marked paid; the caller polls this. */
    suspend fun pollPaid(orderId: Long): Boolean {
        val o = fetchOrder(orderId)
        // An order that can't be fetched counts as unpaid.
        return o != null && o.paid
    }

}
