/*
 * Wraps the WeChat OpenSDK around one shared IWXAPI and a single pending-callback slot. register
 * must succeed first; until then isInstalled reports false and requestCode returns null.
 * requestCode sends a SendAuth request on the main thread and suspends until handleResp, fed from
 * the SDK response route, takes the slot and passes the code back, or until the timeout. Only one
 * login wait exists at a time: a newer request resolves the older one with null.
 */
package com.nortafen.app.platform

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 微信 OpenSDK 的低层封装：注册、登录授权 SendAuth、回传 code 路由。
 */
internal object WeChatSdk {

    /**
     * Null until register succeeds; apiOrNull hands this same instance to the share code.
     */
    private var api: IWXAPI? = null
    private var registeredAppId: String = ""
    /**
     * Cleared before being invoked in handleResp, so each callback fires at most once from there.
     */
    private var waiting: ((String?) -> Unit)? = null

    /** 当前 appId 已注册则直接返回 true，否则创建 IWXAPI 并注册。 */
    fun register(appId: String): Boolean {
        if (appId.isBlank()) return false
        val existing = api
        // When the same appId is already held, the instance is reused; a different appId creates a
        // new instance that replaces the held one.
        if (existing != null && registeredAppId == appId) return true
        return try {
            val a = WXAPIFactory.createWXAPI(AndroidPlatform.appContext, appId, true)
            a.registerApp(appId)
            api = a
            registeredAppId = appId
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun isInstalled(): Boolean = try {
        api?.isWXAppInstalled == true
    } catch (_: Throwable) {
        false
    }

    /** 供 [WeChatShare] 发 SendMessageToWX。 */
    fun apiOrNull(): IWXAPI? = api

    /** 回传回调是否在等。 */
    fun hasWaiter(): Boolean = waiting != null

    /**
     * 发起微信授权，返回 code（用户取消/未装/发送失败/超时 → null，不抛）。
     * [timeoutMs] 到点未回 → 摘掉回调、返回 null。
     */
    suspend fun requestCode(scope: String, timeoutMs: Long): String? = withContext(Dispatchers.Main) {
        val wx = api ?: return@withContext null   // 未注册
        val installed = try {
            wx.isWXAppInstalled
        } catch (_: Throwable) {
            false
        }
        if (!installed) return@withContext null
        // Remembers this call's callback so the cleanup below clears the slot only if no newer
        // request has taken it.
        var own: ((String?) -> Unit)? = null
        val result = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<String?> { cont ->
                waiting?.invoke(null)
                waiting = { code: String? -> if (cont.isActive) cont.resume(code) }.also { own = it }
                val req = SendAuth.Req().apply {
                    this.scope = scope
                    state = "nortafen_${nowMillis()}"
                }
                val sent = try {
                    wx.sendReq(req)
                } catch (_: Throwable) {
                    false
                }
                // A failed send means no response will arrive, so the call ends with null at once.
                if (!sent) {
                    waiting = null
                    if (cont.isActive) cont.resume(null)
                }
                // A timeout or a cancelled caller empties the slot.
                cont.invokeOnCancellation { waiting = null }
            }
        }
        // Null covers timeout as well as refusal; clearing this call's own waiter here leaves no
        // stale waiter after the call.
        if (result == null && waiting === own) waiting = null
        result
    }

    /** 收到回传时调用：有等待→取 code 回传；无等待→忽略。 */
    fun handleResp(resp: BaseResp?) {
        if (resp is SendMessageToWX.Resp) {
            // 记录分享回传的返回码
            platformLog("WeChatShare", "share resp errCode=${resp.errCode} type=${resp.type}")
        }
        val cb = waiting ?: return
        waiting = null
        // errCode 0 is the SDK success code; a cancel, a denial, or a share response reaching a
        // pending login all give null.
        cb(if (resp is SendAuth.Resp && resp.errCode == 0) resp.code else null)
    }
}
