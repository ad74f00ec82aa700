/*
 * Sends GraphQL requests as JSON POST bodies and turns each response into its data object or an
 * exception. call builds the query and variables, picks a bearer token, posts it, and hands the
 * response to decode on Dispatchers.Default. decode returns any data it finds and throws only when
 * the body is blank, unparseable, or carries errors without usable data. An error that looks like
 * a credential problem also notifies SessionGuard when the call was authenticated. getJson and
 * getBytes are plain GET helpers for non-GraphQL URLs.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.HttpResponse
import com.nortafen.app.platform.get
import com.nortafen.app.platform.postJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GraphQL-v2 客户端：POST {query,variables}，Authorization: Bearer <token> */
object Gql {
    const val SITE = "https://www.app-site.example"
    const val ENDPOINT = "https://zion-app.functorz.com/zero/YOUR_PROJECT_ID/api/graphql-v2"

    /** 判定错误消息是否提示登录凭证问题（仅用于在"无数据"时区分是否要掉登录）。 */
    private fun authErrorOf(message: String): Boolean {
        // Matching is on lowercase substrings, so "Token Expired" or "JWT invalid" both count as
        // auth errors.
        val m = message.lowercase()
        return m.contains("jwt") || m.contains("token") || m.contains("expired") ||
            m.contains("authorization") || m.contains("未登录") || m.contains("登录已失效")
    }

    private fun messageOf(errors: JSONArray?): String {
        if (errors == null || errors.length() == 0) return ""
        // Only the first error's message is used, and a blank one becomes the generic fallback
        // text.
        return errors.optJSONObject(0)?.optString("message").orEmpty().ifBlank { "请求失败" }
    }

    suspend fun call(
        query: String,
        variables: Map<String, Any?> = emptyMap(),
        auth: Boolean = true,
        token: String? = null,
    ): JSONObject {
        val bodyObj = JSONObject().apply {
            put("query", query)
            val v = JSONObject()
            // Null values are stored as JSONObject.NULL so the variable is sent as an explicit null.
            variables.forEach { (k, value) -> v.put(k, value ?: JSONObject.NULL) }
            put("variables", v)
        }
        val headers = mutableMapOf("Content-Type" to "application/json", "Accept" to "application/json")
        // An explicit token wins even when auth is false, and a null or blank token means no
        // Authorization header is sent.
        val t = token ?: if (auth) Session.token() else null
        if (!t.isNullOrBlank()) headers["Authorization"] = "Bearer $t"
        val resp = Http.postJson(ENDPOINT, headers, bodyObj.toString())
        return withContext(Dispatchers.Default) { decode(resp, auth) }
    }

    internal fun decode(resp: HttpResponse, auth: Boolean): JSONObject {
        val body = resp.body
        if (body.isBlank()) {
            throw ApiException("服务无响应（HTTP ${resp.code}）")
        }
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            throw ApiException("响应解析失败（HTTP ${resp.code}）")
        }
        val errors = json.optJSONArray("errors")
        val data: JSONObject? = json.optJSONObject("data")
        val msg = messageOf(errors)
        // 有数据就返回
        if (data != null && data.length() > 0) return data
        if (errors != null && errors.length() > 0) {
            // An empty data object that comes with errors is returned as is; for example,
            // {"data":{},"errors":[...]} yields {} rather than an exception.
            if (data != null) return data
            // 无数据且是认证失败 → 通知会话层 token 被拒（仅限带鉴权的请求）
            if (authErrorOf(msg)) {
                // AuthException is thrown either way; only the session notification depends on
                // auth.
                if (auth) SessionGuard.onTokenRejected()
                throw AuthException(msg)
            }
            throw ApiException(msg)
        }
        // A response with neither data nor errors becomes an empty object, so callers see only
        // missing fields.
        return data ?: JSONObject()
    }

    /** 非 GraphQL 接口原始 JSON 调用 */
    @Throws(ApiException::class)
    suspend fun getJson(url: String): JSONObject {
        val r = Http.get(url, mapOf("Accept" to "application/json"))
        if (r.body.isBlank()) {
            throw ApiException("接口无响应（HTTP ${r.code}）")
        }
        // The HTTP status is not checked, so any non-blank parseable body is returned even on an
        // error code.
        return try { JSONObject(r.body) } catch (e: Exception) {
            throw ApiException("响应解析失败（HTTP ${r.code}）")
        }
    }

    /** 下载二进制，带字节上限 */
    suspend fun getBytes(url: String, maxBytes: Int = 4_194_304): ByteArray =
        Http.getBytes(url, maxBytes = maxBytes)
}
