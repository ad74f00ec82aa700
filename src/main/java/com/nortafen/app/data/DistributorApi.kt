/*
 * Wraps the logged-in distributor endpoints as suspend calls that return plain data classes. Every
 * public method goes through apiGet or apiPost, which add the Bearer token from Session and a
 * 30-second read timeout. The response body then goes to parseOrThrow. Each public method reads
 * fields with opt* defaults, so a missing field becomes 0.0, an empty string or a fixed fallback
 * instead of an error. The object keeps no state between calls; each request only needs a stored
 * token.
 */
package com.nortafen.app.data

import com.nortafen.app.platform.Http
import com.nortafen.app.platform.get
import com.nortafen.app.platform.postJson
import org.json.JSONObject

/** 分销 API：/api/distributor（Bearer 登录态）。 */
object DistributorApi {
    private const val BASE = "/api/distributor"

    /**
     * Used both as the full account view from me() and as the balance summary from flows().
     * minWithdraw defaults to 100.0 when the server omits it.
     */
    data class Overview(
        val hasDistributor: Boolean, val status: String = "", val code: String = "",
        val available: Double = 0.0, val frozen: Double = 0.0,
        val total: Double = 0.0, val withdrawn: Double = 0.0, val minWithdraw: Double = 100.0,
    )

    data class Flow(
        val amount: Double, val base: Double, val rate: Double,
        val status: String, val level: Int, val createdAt: String,
    )

    data class WithdrawItem(
        val amount: Double, val status: String, val reviewStatus: String,
        val rejectReason: String, val createdAt: String,
    )

    /**
     * Kotlin's error() throws IllegalStateException. This runs while the header map is built,
     * before Http is called, so no request is sent without a token.
     */
    private fun tokenOrThrow(): String = Session.token() ?: error("请先登录")

    private fun parseOrThrow(body: String): JSONObject {
        /**
         * Any parse failure is replaced by a fixed user-facing message, and the original exception
         * is dropped.
         */
        val json = try { JSONObject(body) } catch (e: Exception) { error("服务返回异常，请稍后重试") }
        /**
         * A missing "ok" counts as failure. The thrown message is the server's "msg", or a generic
         * fallback.
         */
        if (!json.optBoolean("ok", false)) error(json.optString("msg", "请求失败"))
        return json
    }

    /**
     * Joins the fixed host, BASE and path, so path must start with "/" (for example "/me").
     */
    private suspend fun apiGet(path: String): JSONObject =
        parseOrThrow(
            Http.get(
                "https://www.app-host.example" + BASE + path,
                mapOf(
                    "Accept" to "application/json",
                    "Authorization" to "Bearer ${tokenOrThrow()}",
                ),
                readTimeoutMs = 30_000L,
            ).body,
        )

    private suspend fun apiPost(path: String, body: JSONObject): JSONObject =
        parseOrThrow(
            Http.postJson(
                "https://www.app-host.example" + BASE + path,
                mapOf(
                    "Accept" to "application/json",
                    "Authorization" to "Bearer ${tokenOrThrow()}",
                ),
                body.toString(),
                readTimeoutMs = 30_000L,
            ).body,
        )

    /**
     * Reads the account fields from the top level of the response, not from a nested object.
     */
    suspend fun me(): Overview {
        val d = apiGet("/me")
        return Overview(
            hasDistributor = d.optBoolean("has_distributor", false),
            status = d.optString("status", ""),
            code = d.optString("distributor_code", ""),
            available = d.optDouble("available", 0.0),
            frozen = d.optDouble("frozen", 0.0),
            total = d.optDouble("total", 0.0),
            withdrawn = d.optDouble("withdrawn", 0.0),
            minWithdraw = d.optDouble("min_withdraw", 100.0),
        )
    }

    suspend fun apply(realName: String, phone: String, alipay: String): String {
        val d = apiPost(
            "/apply",
            JSONObject().put("real_name", realName).put("phone", phone).put("alipay_account", alipay),
        )
        // Returns an empty string if an ok response has no distributor_code.
        return d.optString("distributor_code", "")
    }

    suspend fun flows(): Pair<Overview, List<Flow>> {
        val d = apiGet("/flows")
        // If "summary" is missing, s is null and every balance falls back to 0.0. hasDistributor
        // is forced true, while status, code and minWithdraw keep their constructor defaults.
        val s = d.optJSONObject("summary")
        val sum = Overview(
            hasDistributor = true,
            available = s?.optDouble("available", 0.0) ?: 0.0,
            frozen = s?.optDouble("frozen", 0.0) ?: 0.0,
            total = s?.optDouble("total", 0.0) ?: 0.0,
            withdrawn = s?.optDouble("withdrawn", 0.0) ?: 0.0,
        )
        val list = mutableListOf<Flow>()
        val arr = d.optJSONArray("list")
        arr?.let {
            for (i in 0 until it.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array. A missing level defaults to 1.
                val o = it.optJSONObject(i) ?: continue
                list.add(
                    Flow(
                        amount = o.optDouble("amount", 0.0),
                        base = o.optDouble("base", 0.0),
                        rate = o.optDouble("rate", 0.0),
                        status = o.optString("status", ""),
                        level = o.optInt("level", 1),
                        createdAt = o.optString("created_at", ""),
                    ),
                )
            }
        }
        return sum to list
    }

    /**
     * Only the count is read from /relations; 0 when "total" is absent.
     */
    suspend fun invitedCount(): Int = apiGet("/relations").optInt("total", 0)

    suspend fun withdraw(amount: Double): String {
        val d = apiPost("/withdraw", JSONObject().put("amount", amount))
        // Returns the server's msg on success, or a fixed "submitted, awaiting review" text when
        // msg is missing.
        return d.optString("msg", "已提交，等待审核打款")
    }

    suspend fun withdraws(): List<WithdrawItem> {
        val d = apiGet("/withdraws")
        val list = mutableListOf<WithdrawItem>()
        d.optJSONArray("list")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    WithdrawItem(
                        amount = o.optDouble("amount", 0.0),
                        status = o.optString("status", ""),
                        reviewStatus = o.optString("review_status", ""),
                        rejectReason = o.optString("reject_reason", ""),
                        createdAt = o.optString("created_at", ""),
                    ),
                )
            }
        }
        return list
    }

    /** 绑定推广码。 */
    suspend fun bind(code: String): String {
        val d = apiPost("/bind", JSONObject().put("code", code))
        // An ok response with "bound" false or missing does not throw. It returns the server msg,
        // or a fixed "not applied" text, so callers must tell success apart by the text.
        return if (d.optBoolean("bound", false)) "绑定成功" else d.optString("msg", "绑定未生效")
    }
}
