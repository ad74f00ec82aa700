package com.nortafen.app.platform

import android.webkit.WebView

/**
 * 持有富文本 WebView 的引用。
 */
internal class RichHtmlViewHolder {
    /**
     * Null until a WebView is attached. Callers must handle null.
     */
    var view: WebView? = null
}
