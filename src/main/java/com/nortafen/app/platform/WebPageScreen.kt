package com.nortafen.app.platform

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.nortafen.app.ui.theme.Brand

/**
 * 全屏网页（收银台）：顶栏标题 + 返回；返回键先退网页历史，退到头再 [onClose]。
 * 非 http(s) 链接（如唤起支付 App）交给系统打开。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPageScreen(url: String, title: String, onClose: () -> Unit) {
    val holder = remember { WebViewHolder() }
    BackHandler {
        val wv = holder.view
        if (wv != null && wv.canGoBack()) wv.goBack() else onClose()
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Brand.ink)
            }
            Text(title, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val u = request.url.toString()
                            if (u.startsWith("http://") || u.startsWith("https://")) return false
                            SystemUi.openExternal(u)
                            return true
                        }
                    }
                    loadUrl(url)
                    holder.view = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { wv ->
                if (holder.view === wv) holder.view = null
                wv.stopLoading()
                wv.destroy()
            },
        )
    }
}
