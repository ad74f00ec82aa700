/*
 * Calls the remote service's wallet endpoints. Each public method sends one request through call
 * and maps the returned JSON into a small data class, using defaults for fields the reply leaves
 * out. call needs a session token and adds bearer and JSON headers. It turns blank, unparsable,
 * 401 or non-ok replies into exceptions, and on a 401 it notifies SessionGuard first.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http

/** 钱包接口。 */
object WalletApi {

    data class WalletBalance(val balance: Double, val profileId: Long?)

    /** 充值下单结果。 */
    data class RechargeOrder(val orderId: Long, val amount: Double, val payUrl: String, val no: String)

    /** 余额抵扣结果。 */
    data class OrderBalanceApply(
        val deducted: Double,
        val remaining: Double,
        val balance: Double,
        val paid: Boolean,
        val already: Boolean,
    )

    suspend fun balance(): WalletBalance {
        val j = call("GET", "/api/recharge/balance")
        val pid = j.optLong("profileId", 0L)
        /**
         * A profileId of zero or below, including a missing field, becomes null.
         */
        return WalletBalance(j.optDouble("balance", 0.0), if (pid > 0) pid else null)
    }

    /** POST /api/recharge/apply · {order_id} —— 拿余额付账单。 */
    suspend fun applyToOrder(orderId: Long): OrderBalanceApply {
        val j = call("POST", "/api/recharge/apply", JSONObject().put("order_id", orderId))
        // If remaining is absent, it falls back to the reply's amount field, then to 0.0.
        return OrderBalanceApply(
            deducted = j.optDouble("deducted", 0.0),
            remaining = j.optDouble("remaining", j.optDouble("amount", 0.0)),
            balance = j.optDouble("balance", 0.0),
            paid = j.optBoolean("paid", false),
            already = j.optBoolean("already", false),
        )
    }

    /** POST /api/recharge/create · {amount} */
    suspend fun createRecharge(amount: Int): RechargeOrder {
        val j = call("POST", "/api/recharge/create", JSONObject().put("amount", amount))
        // If the reply omits amount, the requested integer amount is used.
        return RechargeOrder(
            orderId = j.optLong("orderId", 0L),
            amount = j.optDouble("amount", amount.toDouble()),
            payUrl = j.optString("payUrl"),
            no = j.optString("no"),
        )
    }

    internal suspend fun call(method: String, apiPath: String, body: JSONObject? = null): JSONObject {
        val token = Session.token() ?: throw AuthException("请先登录")
        val headers = buildMap {
            put("Authorization", "Bearer $token")
            put("Accept", "application/json")
            if (method == "POST") put("Content-Type", "application/json")
        }
        // Only POST sends a body, and a null body on POST is sent as an empty JSON object.
        val resp = Http.send(method, "https://www.service.example$apiPath", headers,
            if (method == "POST") (body ?: JSONObject()).toString() else null)
        val bodyText = resp.body
        // A 401 with a blank or non-JSON body is treated as an empty object, so it still reaches
        // SessionGuard.
        if (bodyText.isBlank() && resp.code != 401) throw ApiException("服务无响应（HTTP ${resp.code}）")
        val j = try { JSONObject(bodyText) } catch (_: Exception) {
            if (resp.code == 401) JSONObject() else throw ApiException("响应解析失败（HTTP ${resp.code}）")
        }
        // 401：令牌被拒，通知会话守卫后抛出登录异常
        if (resp.code == 401) {
            SessionGuard.onTokenRejected()
            throw AuthException(j.optString("msg").ifBlank { "登录已失效，请重新登录" })
        }
        // Any reply whose ok is not true, including one without ok, fails, using msg as the
        // message when it is not blank.
        if (!j.optBoolean("ok", false)) {
            throw ApiException(j.optString("msg").ifBlank { "请求失败（HTTP ${resp.code}）" })
        }
        return j
    }
}
