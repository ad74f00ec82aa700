package com.nortafen.app.platform

import android.webkit.WebView

/** 持有当前 WebView 的引用。 */
internal class WebViewHolder {
    /**
     * Null until a WebView is attached; readers must handle null.
     */
    var view: WebView? = null
}
