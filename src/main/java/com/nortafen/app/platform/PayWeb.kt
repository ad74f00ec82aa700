/*
 * Shows nothing until PayWebCenter holds a request; closing the page reports Pending.
 */
package com.nortafen.app.platform

import androidx.compose.runtime.Composable

/** 收银台宿主：[PayWebCenter] 有待处理请求时显示 WebView 页面。 */
@Composable
fun PayWebHost() {
    val r = PayWebCenter.pending ?: return
    WebPageScreen(r.url, r.title, { PayWebCenter.close() })
}
