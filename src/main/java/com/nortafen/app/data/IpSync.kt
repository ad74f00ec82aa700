/*
 * Sends the trimmed company name as JSON, with the session token as a bearer header, to each sync
 * endpoint in turn and turns the reply into a Result. A blank name or missing token fails before
 * any request is made. A reply whose ok flag is false or absent ends the sync at once with the
 * server's msg or error text. Only a thrown exception moves on to the next endpoint.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.postJson

/**
 * 一键同步：按企业名称请求同步服务，返回新增 / 补充 / 核对的件数。
 */
object IpSync {

    data class Result(
        val ok: Boolean,
        val added: Int = 0,
        val updated: Int = 0,
        val unchanged: Int = 0,
        val error: String? = null,
    ) {
        /**
         * Turns the counts or the error into the text shown to the user.
         */
        val message: String get() = when {
            !ok -> error ?: "同步失败"
            added == 0 && updated == 0 ->
                "已是最新：核对 $unchanged 件，没有需要补充的"
            else -> buildString {
                append("同步完成：")
                if (added > 0) append("新增 $added 件")
                // The separator appears only when both counts are nonzero: added 2 and updated 1
                // gives 新增 2 件、补充 1 件.
                if (added > 0 && updated > 0) append("、")
                if (updated > 0) append("补充 $updated 件")
            }
        }
    }

    private val ENDPOINTS = listOf(
        "https://api.sync-service.example/api/ip/sync",
    )

    suspend fun sync(company: String): Result {
        val name = company.trim()
        if (name.isEmpty()) return Result(false, error = "还没有企业名称，先完善企业信息")
        val token = Session.token()
        if (token.isNullOrBlank()) return Result(false, error = "登录已失效，请重新登录后再同步")

        val body = JSONObject().put("entName", name).toString()
        // 依次尝试各地址，记下最后一次的错误；读取超时给得较长
        var lastErr: String = "网络异常"
        for (url in ENDPOINTS) {
            try {
                val resp = Http.postJson(url, mapOf("Authorization" to "Bearer $token"),
                    body, 6000L, 150_000L)
                val o = JSONObject(resp.body)
                if (!o.optBoolean("ok", false)) {
                    return Result(false, error = Json.strOrNull(o, "msg") ?: Json.strOrNull(o, "error")
                        ?: "同步失败（HTTP ${resp.code}）")
                }
                val c = o.optJSONObject("counts")
                return Result(
                    true,
                    added = if (c != null) Json.long(c, "added").toInt() else 0,
                    updated = if (c != null) Json.long(c, "updated").toInt() else 0,
                    unchanged = if (c != null) Json.long(c, "unchanged").toInt() else 0,
                )
            } catch (e: Exception) {
                // Any exception, including an unparseable body, is cut to 60 characters before the
                // loop continues.
                lastErr = e.message?.take(60) ?: "网络异常"
            }
        }
        return Result(false, error = "连不上同步服务：$lastErr")
    }
}
