/*
 * Draws a fixed 1080×1440 share poster with Android Canvas and passes its PNG bytes to the system
 * share sheet. renderSharePoster wraps text with StaticLayout through the private helpers, each of
 * which builds a fresh TextPaint. The card's height is worked out from the title and subtitle
 * layouts before anything is drawn, and a running y position, cy, then moves down through title,
 * subtitle and QR block. shareImage writes the bytes to a cache file, exposes it through a
 * FileProvider and starts a chooser. Both public functions turn any exception into null or false.
 */
package com.nortafen.app.platform

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Always true on this platform.
 */
fun sharePosterSupported(): Boolean = true

/**
 * 用 Android [Canvas] + [StaticLayout] 画一张 1080×1440 的海报：渐变背景、品牌、
 * 标签、标题与正文自动换行、可选的 URL + 二维码，最后导出 PNG。任何环节失败返回 null。
 */
@Suppress("DEPRECATION")
fun renderSharePoster(
    title: String,
    subtitle: String,
    meta: String,
    url: String,
    footer: String,
): ByteArray? = runCatching {
    val width = 1080
    val height = 1440
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)

    // 渐变背景
    p.shader = LinearGradient(
        0f, 0f, width.toFloat(), height.toFloat(),
        intArrayOf(0xFF1257E0.toInt(), 0xFF2F49E6.toInt(), 0xFF6B4DFF.toInt()),
        null, Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
    // The shader must be cleared, or the later solid fills drawn with this shared paint would
    // still show the gradient.
    p.shader = null

    // 装饰圆
    p.color = 0x1AFFFFFF
    canvas.drawCircle(900f, 150f, 260f, p)
    canvas.drawCircle(120f, 1330f, 320f, p)

    // 品牌
    drawText(canvas, "示例品牌", 72f, 132f, 46f, Color.WHITE, bold = true)
    drawText(canvas, "企业服务 · 一站式", 72f, 196f, 28f, 0xB3FFFFFF.toInt(), bold = false)

    val marginX = 120f
    // Text wraps at 840 px: the 120 px left margin is mirrored on the right.
    val textWidth = width - 2 * 120

    // 正文区（白色圆角卡）
    val badgeChip = meta.isNotBlank()
    // With a meta chip the title starts at 528 to clear the chip drawn between 426 and 478;
    // otherwise it starts at 470.
    var cy = if (badgeChip) 528f else 470f

    val titleLayout = layoutOf(title, textWidth, 62f, 0xFF16203A.toInt(), bold = true, maxLines = 3)
    val subtitleLayout = if (subtitle.isNotBlank()) {
        layoutOf(subtitle, textWidth, 34f, 0xFF4A5470.toInt(), bold = false, maxLines = 4)
    } else {
        null
    }
    val contentHeight =
        titleLayout.height +
            (if (subtitleLayout != null) 26f + subtitleLayout.height else 0f)
    // The 372 reserved for a URL matches the QR block below (56 gap, 260 square, 56 padding). For
    // example, cy 470 and content height 300 give 1142 with a URL and 830 without one; anything
    // above 1250 is capped there.
    val cardBottom = (cy + contentHeight + (if (url.isNotBlank()) 56f + 260f + 56f else 60f))
        .coerceAtMost(1250f)
    val card = RectF(60f, 380f, width - 60f, cardBottom)
    p.color = Color.WHITE
    canvas.drawRoundRect(card, 56f, 56f, p)

    if (badgeChip) {
        // The chip is the text width plus 22 px on each side, matching the text's x offset of
        // marginX + 22.
        val chipWidth = measure(meta, 28f, bold = false) + 44f
        p.color = 0xFFE8F0FF.toInt()
        val chipRect = RectF(marginX, 426f, marginX + chipWidth, 478f)
        canvas.drawRoundRect(chipRect, 18f, 18f, p)
        drawText(canvas, meta, marginX + 22f, 464f, 28f, 0xFF1257E0.toInt(), bold = false)
    }

    drawLayout(canvas, titleLayout, marginX, cy)
    cy += titleLayout.height

    if (subtitleLayout != null) {
        drawLayout(canvas, subtitleLayout, marginX, cy + 26f)
        cy += 26f + subtitleLayout.height
    }

    // URL + 二维码（left 区，靠近卡片底部）
    if (url.isNotBlank()) {
        // A null QR image skips the whole block, although cardBottom has already reserved room for
        // it. The image is requested at 768 and filtered down into a 260 px square.
        val qr = qrCodeBitmap(url, 768)?.asAndroidBitmap()
        if (qr != null) {
            val qy = cy + 56f
            val qSize = 260f
            canvas.drawBitmap(qr, null, RectF(marginX, qy, marginX + qSize, qy + qSize), Paint(Paint.FILTER_BITMAP_FLAG))
            val textLeft = marginX + qSize + 40f
            val textRight = 900f
            // The text column runs from x 420 to 900, 480 px wide; the floor of 200 only takes
            // effect if these constants change.
            val maxW = (textRight - textLeft).toInt().coerceAtLeast(200)
            var ty = qy + 92f
            // drawWrapped returns the y just below the heading, so the URL starts 18 px under it.
            ty = drawWrapped(canvas, "扫码查看详情", textLeft, ty, maxW, 34f, 0xFF16203A.toInt(), bold = true, maxLines = 1) + 18f
            drawWrapped(canvas, url, textLeft, ty, maxW, 24f, 0xFF8A93A8.toInt(), bold = false, maxLines = 3)
        }
    }

    // 页脚
    val footerText = footer.ifBlank { "让企业服务更简单" }
    val footW = measure(footerText, 26f, bold = false)
    // Centred by subtracting the measured width: for example, a 400 px footer starts at x 340.
    drawText(canvas, footerText, (width - footW) / 2f, 1352f, 26f, 0xCCFFFFFF.toInt(), bold = false)

    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect. The bitmap is recycled right after
    // and must not be used again.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    bmp.recycle()
    out.toByteArray()
}.getOrNull()

/**
 * 把 PNG 写入 cache 目录下的 FileProvider 文件，通过 [Intent.ACTION_SEND] + chooser
 * 弹出系统分享面板。任何环节失败返回 false。
 */
fun shareImage(png: ByteArray, fileName: String, subject: String, caption: String): Boolean {
    return runCatching {
        val context = AndroidPlatform.appContext
        // getUriForFile throws unless this directory is covered by the provider's configured
        // paths, which makes the function return false.
        val shareDir = File(context.cacheDir, "share").apply { mkdirs() }
        val safeName = fileName.ifBlank { "share" }
        // The millisecond timestamp keeps repeated shares with the same name from overwriting each
        // other.
        val file = File(shareDir, "$safeName-${System.currentTimeMillis()}.png")
        file.outputStream().use { it.write(png) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (caption.isNotBlank()) putExtra(Intent.EXTRA_TEXT, caption)
            if (subject.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, subject.ifBlank { "分享" }).apply {
            // NEW_TASK is required because startActivity runs on the application context rather
            // than an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
        true
    }.getOrDefault(false)
}

// ---------- helpers ----------

private fun paintOf(sizePx: Float, color: Int, bold: Boolean) = TextPaint().apply {
    // A new paint on every call means no size, color or typeface carries over between draws.
    textSize = sizePx
    this.color = color
    isAntiAlias = true
    typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}

private fun drawText(canvas: Canvas, text: String, x: Float, baselineY: Float, sizePx: Float, color: Int, bold: Boolean) {
    // Blank text draws nothing.
    if (text.isBlank()) return
    canvas.drawText(text, x, baselineY, paintOf(sizePx, color, bold))
}

/**
 * Color does not change the width, so black is used; size and boldness must match the later
 * drawText call for the chip and centred footer to line up.
 */
private fun measure(text: String, sizePx: Float, bold: Boolean): Float =
    paintOf(sizePx, Color.BLACK, bold).measureText(text)

@Suppress("DEPRECATION")
private fun drawWrapped(
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    width: Int,
    sizePx: Float,
    color: Int,
    bold: Boolean,
    maxLines: Int,
): Float {
    // Returns y unchanged for blank text, so the caller's next item starts where this one would
    // have.
    if (text.isBlank()) return y
    val layout = layoutOf(text, width, sizePx, color, bold, maxLines)
    drawLayout(canvas, layout, x, y)
    return y + layout.height
}

/**
 * Wraps to the given width with line spacing multiplied by 1.16 and ends the last allowed line
 * with an ellipsis; callers advance y by the layout's height.
 */
private fun layoutOf(
    text: String,
    width: Int,
    sizePx: Float,
    color: Int,
    bold: Boolean,
    maxLines: Int,
): StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paintOf(sizePx, color, bold), width)
    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
    .setLineSpacing(0f, 1.16f)
    .setMaxLines(maxLines)
    .setEllipsize(TextUtils.TruncateAt.END)
    .build()

/**
 * StaticLayout draws at the canvas origin, so the canvas is moved to (x, y) and then restored,
 * keeping later drawing in the original coordinates.
 */
private fun drawLayout(canvas: Canvas, layout: StaticLayout, x: Float, y: Float) {
    canvas.save()
    canvas.translate(x, y)
    layout.draw(canvas)
    canvas.restore()
}
