/*
 * Drives WeChat sign-in against the backend in up to three steps. requestCode gets a one-time code
 * from the WeChat client, and start posts it back, getting either a token or a bind ticket. For a
 * ticket, the caller then calls sendBindCode and bind with the SMS code. Every request goes
 * through post, which turns blank, non-JSON or not-ok replies into ApiException, and parse turns a
 * good reply into Result. No state is kept between calls, so the caller must carry the ticket from
 * start to bind.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.WeChatAuth

/** 微信登录：经 [WeChatAuth] 取一次性 code，交后端换登录结果；需要时再绑定手机号。
 *  [APP_ID] 为空时视为未配置，[usable] 返回 false。 */
object WeChatLogin {
    // 微信开放平台移动应用 AppID
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /** /api/auth/wechat 的结果：① 已有账号直接登录 ② 需绑定手机号 → ticket */
    sealed interface Result {
        data class LoggedIn(val token: String, val account: Account) : Result
        /** phone = 服务端返回的手机号（可能为空）；relogin = 服务端返回 rebind 或 relogin 标志 */
        data class NeedBind(val ticket: String, val phone: String = "", val relogin: Boolean = false) : Result
    }

    /** AppID 非空即视为已配置 */
    val configured: Boolean get() = APP_ID.isNotBlank()

    /** 已配置且微信已安装；检测出错时视为不可用 */
    fun usable(): Boolean = configured && runCatching { WeChatAuth.isInstalled() }.getOrDefault(false)

    /** 向微信拉起授权，取一次性 code；未配置或注册失败返回 null */
    suspend fun requestCode(): String? {
        if (!configured) return null
        // register runs before each code request, and a false return stops before the WeChat
        // client is asked.
        if (!WeChatAuth.register(APP_ID)) return null
        return WeChatAuth.requestCode()
    }

    /** 用微信 code 换登录结果 */
    suspend fun start(code: String): Result =
        parse(post("/api/auth/wechat", JSONObject().put("code", code)))

    /** 为绑定手机号下发短信验证码，返回服务端给出的 scene */
    suspend fun sendBindCode(ticket: String, phone: String): String {
        val r = post("/api/auth/wechat/send-code", JSONObject().put("ticket", ticket).put("phone", phone))
        // If the server omits scene, optString gives an empty string, not an exception.
        return r.optString("scene")
    }

    /** ticket + 手机号 + 短信验证码 → 绑定账号并登录 */
    suspend fun bind(ticket: String, phone: String, smsCode: String): Result =
        parse(post("/api/auth/wechat/bind", JSONObject().put("ticket", ticket).put("phone", phone).put("code", smsCode)))

    private fun parse(j: JSONObject): Result {
        val token = j.optString("token")
        // A non-blank token wins over any ticket in the same reply, and a blank or missing token
        // falls through to the bind path.
        if (token.isNotBlank()) {
            val a = j.optJSONObject("account")
            return Result.LoggedIn(token, Account(Json.long(a, "id"), Json.str(a, "username"), Json.strOrNull(a, "email"), Json.strOrNull(a, "phone")))
        }
        val ticket = j.optString("ticket")
        if (ticket.isNullOrBlank()) throw ApiException(j.optString("msg").ifBlank { "微信登录返回异常，请改用手机号登录" })
        // phone is trimmed, so a whitespace-only value becomes empty, and relogin is true if
        // either rebind or relogin is true.
        return Result.NeedBind(ticket, phone = j.optString("phone").trim(), relogin = j.optBoolean("rebind") || j.optBoolean("relogin"))
    }

    /** 直连后端，只带 JSON 请求头；ok 不为 true 时抛出服务端 msg */
    private suspend fun post(apiPath: String, body: JSONObject): JSONObject {
        val resp = Http.send(
            "POST", "https://www.service.example" + apiPath,
            mapOf("Accept" to "application/json", "Content-Type" to "application/json"),
            body.toString(),
        )
        val text = resp.body
        // A blank body is reported with the HTTP status before any JSON parse is tried.
        if (text.isBlank()) throw ApiException("服务无响应（HTTP ${resp.code}）")
        val j = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw ApiException("响应解析失败（HTTP ${resp.code}）")
        }
        // A missing ok counts as failure. The server msg is preferred, so a 500 reply of
        // {"ok":false} gives the fallback text with 500 in it.
        if (!j.optBoolean("ok", false)) throw ApiException(j.optString("msg").ifBlank { "微信登录失败（HTTP ${resp.code}）" })
        return j
    }
}
