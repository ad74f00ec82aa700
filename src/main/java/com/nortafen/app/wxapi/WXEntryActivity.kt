/*
 * Receives WeChat SDK callbacks on a short-lived activity: each intent goes to the shared API,
 * responses go to WeChatSdk.handleResp, and the activity then finishes.
 */
package com.nortafen.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.nortafen.app.platform.WeChatSdk
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调入口。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
        // 500 毫秒后若仍未关闭则自行关闭
        window?.decorView?.postDelayed({
            if (!isFinishing) {
                finish()
            }
        }, 500L)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest callback, not the launching one.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // With no API available, or if handleIntent throws, the activity finishes at once.
        val api = WeChatSdk.apiOrNull() ?: run {
            finish()
            return
        }
        runCatching { api.handleIntent(intent, this) }
            .onFailure { finish() }
    }

    override fun onReq(req: BaseReq?) {
        // 本应用不处理微信发来的请求
    }

    override fun onResp(resp: BaseResp?) {
        // The response is passed on before the activity closes.
        WeChatSdk.handleResp(resp)
        finish()
    }
}
