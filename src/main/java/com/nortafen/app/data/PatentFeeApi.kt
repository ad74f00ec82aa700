/*
 * Fetches the signed-in user's patent records, each with its annual fee orders, and maps the JSON
 * reply into immutable data classes. Failures come back as a Result with a message instead of
 * being thrown. mine needs a session token and returns at once without one. sameNo and its helper
 * norm compare patent numbers after normalizing them and do not depend on the fetch.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.get

/**
 * 读取“我的专利/年费”记录（/api/patent/mine），只读。
 */
internal object PatentFeeApi {

    /**
     * One fee order. A missing text field becomes an empty string and a missing amount becomes
     * 0.0, so only the date and receipt fields can be null.
     */
    data class Order(
        val id: Long,
        val yearNo: Int,
        val totalAmount: Double,
        val payStatus: String,
        val deliverStatus: String,
        val paidDate: String?,
        val receiptNo: String?,
        val receiptUrl: String?,
    )

    data class Record(
        val patentNo: String,
        val patentName: String,
        val auditStatus: String,
        val legalStatus: String,
        val createdAt: String?,
        val orders: List<Order>,
    )

    data class Result(
        val ok: Boolean,
        val records: List<Record> = emptyList(),
        val error: String? = null,
    )

    suspend fun mine(): Result {
        /**
         * Without a token no request is sent, and the caller gets a failure asking the user to log
         * in again.
         */
        val token = Session.token() ?: return Result(false, error = "登录已失效，请重新登录")
        return try {
            val resp = Http.get(
                "https://www.app-service.example/api/patent/mine",
                mapOf("Authorization" to "Bearer $token"),
                readTimeoutMs = 30_000L,
            )
            val json = JSONObject(resp.body)
            // A reply whose ok flag is false or absent is a failure that carries the server's msg,
            // or a default text when msg is missing.
            if (!json.optBoolean("ok", false)) {
                return Result(false, error = Json.strOrNull(json, "msg") ?: "记录读取失败")
            }
            val rows = json.optJSONArray("rows")
            val out = ArrayList<Record>()
            if (rows != null) {
                for (i in 0 until rows.length()) {
                    // Entries that are not JSON objects are skipped, so the result can hold fewer
                    // records than rows.
                    val r = rows.optJSONObject(i) ?: continue
                    val orders = ArrayList<Order>()
                    val list = r.optJSONArray("fee_order_list")
                    if (list != null) {
                        for (j in 0 until list.length()) {
                            val o = list.optJSONObject(j) ?: continue
                            val file = o.optJSONObject("receipt_file")
                            orders.add(
                                Order(
                                    id = Json.long(o, "id"),
                                    yearNo = Json.int(o, "year_no"),
                                    totalAmount = Json.dblOrNull(o, "total_amount") ?: 0.0,
                                    payStatus = Json.strOrNull(o, "pay_status") ?: "",
                                    deliverStatus = Json.strOrNull(o, "deliver_status") ?: "",
                                    paidDate = Json.strOrNull(o, "paid_date")?.take(10),
                                    receiptNo = Json.strOrNull(o, "receipt_no"),
                                    receiptUrl = if (file != null) Json.strOrNull(file, "url") else null,
                                )
                            )
                        }
                    }
                    out.add(
                        Record(
                            patentNo = Json.strOrNull(r, "patent_no") ?: "",
                            patentName = Json.strOrNull(r, "patent_name") ?: "",
                            auditStatus = Json.strOrNull(r, "audit_status") ?: "",
                            legalStatus = Json.strOrNull(r, "legal_status") ?: "",
                            createdAt = Json.strOrNull(r, "created_at")?.take(10),
                            orders = orders,
                        )
                    )
                }
            }
            Result(true, out)
        } catch (e: Exception) {
            // Any exception, whether from the network or from JSON parsing, becomes a failure
            // whose message is cut to 60 characters.
            Result(false, error = e.message?.take(60) ?: "记录读取失败")
        }
    }

    /** 比较两个专利号（归一后相等，或都不短于 8 位且一方为另一方前缀） */
    fun sameNo(a: String?, b: String?): Boolean {
        val x = norm(a) ?: return false
        val y = norm(b) ?: return false
        // For example, "CN201810012345.6" and "ZL2018100123456" both normalize to "2018100123456"
        // and are equal. "201810012345" is a prefix of that value, and both are at least 8 long,
        // so it also matches.
        return x == y || (x.length >= 8 && y.length >= 8 && (x.startsWith(y) || y.startsWith(x)))
    }

    /** 专利号归一：转大写，去非字母数字字符、CN/ZL 前缀及尾部字母；不足 6 位视为无效 */
    private fun norm(v: String?): String? {
        if (v.isNullOrBlank()) return null
        // Input that is still shorter than six characters after stripping yields null, and sameNo
        // then returns false.
        val s = v.uppercase()
            .replace(Regex("[^0-9A-Z]"), "")
            .replace(Regex("^(CN|ZL)+"), "")
            .replace(Regex("[A-Z]+$"), "")
        return if (s.length >= 6) s else null
    }
}
