/*
 * Shows an HTML string as a styled, link-clickable TextView inside Compose and fills in its images
 * in the background. HtmlContent builds one view per distinct html, and buildHtmlView's image
 * getter starts loadDrawable in the composable's scope for each new image source. Each finished
 * image is stored in that view's cache, and the HTML is parsed again so the getter returns it.
 */
package com.nortafen.app.platform

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 美贴正文用 HTML 渲染：
 *  - 可点 &lt;a&gt; -> 系统浏览器
 *  - <img> 异步加载缩放到可用宽度
 *
 * key(html)：切换贴子时丢弃 View 并重置图片缓存，避免旧图串到新贴 / 陈旧引用泄漏
 */
@Composable
fun HtmlContent(html: String, modifier: Modifier) {
    // Blank input produces no view at all.
    if (html.isBlank()) return
    // 图片加载协程的作用域：HtmlContent 离开组合时随之取消
    val scope = rememberCoroutineScope()
    key(html) {
        AndroidView(
            factory = { ctx -> buildHtmlView(ctx, html, scope) },
            modifier = modifier,
        )
    }
}

private fun buildHtmlView(
    ctx: Context,
    html: String,
    scope: CoroutineScope,
): TextView {
    val tv = TextView(ctx).apply {
        textSize = 14f
        setTextColor(0xFF16203A.toInt())
        setLineSpacing(6f, 1.15f)
        movementMethod = LinkMovementMethod.getInstance()
    }
    val cache = HashMap<String, Drawable>()
    // Each src is downloaded once; re-rendering asks the getter again for every image.
    val requested = HashSet<String>()
    lateinit var render: () -> Unit
    // Runs on every fromHtml call: cached sources return their drawable at once, and a source
    // already requested but not yet loaded returns null instead of starting a second download.
    val getter = Html.ImageGetter { src ->
        if (src == null) return@ImageGetter null
        cache[src]?.let { return@ImageGetter it }
        if (!requested.add(src)) return@ImageGetter null
        // Before layout the width is 0, so images are sized to 720 px.
        val targetW = if (tv.width > 0) tv.width else 720
        scope.launch {
            val drawable = loadDrawable(src, targetW, tv)
            if (drawable != null) {
                cache[src] = drawable
                // The HTML is parsed again so the getter hands out the cached drawable.
                render()
            }
        }
        null
    }
    // Assigned after the getter exists; lateinit lets the getter's coroutine call render although
    // it is declared first.
    render = { tv.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, getter, null) }
    render()
    return tv
}

private suspend fun loadDrawable(url: String, targetW: Int, tv: TextView): Drawable? =
    withContext(Dispatchers.IO) {
        try {
            val bytes = Http.getBytes(url, maxBytes = 4 * 1024 * 1024)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
            // Keeps the aspect ratio: a 1440×900 bitmap at targetW 720 gives 900*720/1440 = 450; a
            // zero-width bitmap falls back to a square.
            val h = if (bmp.width > 0) bmp.height * targetW / bmp.width else targetW
            BitmapDrawable(tv.resources, bmp).apply { setBounds(0, 0, targetW, h) }
        } catch (_: Throwable) {
            null // 下载 / 解码失败：占位留空，不让坏图炸掉整篇渲染
        }
    }
