/*
 * Holds a single web cashier request in Compose state, so setting or clearing it recomposes
 * PayWebHost. open replaces the request, and close reports Pending.
 */
package com.nortafen.app.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 应用内 WebView 收银台的请求中心。open 设置待显示的请求，close 清除请求并以 PayResult.Pending
 * 回调调用方。界面由 PayWebHost 渲染。
 */
object PayWebCenter {
    var pending: PayWebRequest? by mutableStateOf(null)
        private set

    fun open(url: String, title: String = "收银台", onClose: (PayResult) -> Unit) {
        pending = PayWebRequest(url, title, onClose)
    }

    fun close() {
        val r = pending ?: return
        // The request is cleared before the callback runs, so a repeated close finds nothing and
        // returns.
        pending = null
        runCatching { r.onClose(PayResult.Pending) }
    }
}
