package com.nortafen.app.platform

import com.nortafen.app.data.WeChatLogin

/**
 * 微信登录授权：[WeChatSdk] 之上的登录入口（scope snsapi_userinfo），与分享共用同一 AppID。
 */
object WeChatAuth {

    /** 等待微信回传 code 的上限。 */
    private const val CODE_TIMEOUT_MS = 60_000L

    fun register(appId: String): Boolean = WeChatSdk.register(appId)

    /** 装有微信（先按登录 AppID 注册，再问 SDK）。 */
    fun isInstalled(): Boolean = WeChatSdk.register(WeChatLogin.APP_ID) && WeChatSdk.isInstalled()

    /** 拉起微信授权，返回一次性 code；取消/未装/超时为 null。 */
    suspend fun requestCode(): String? = WeChatSdk.requestCode("snsapi_userinfo", CODE_TIMEOUT_MS)
}
