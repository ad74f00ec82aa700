/*
 * Sends webpage shares to WeChat through the IWXAPI held by WeChatSdk, so sharing registers the
 * same appId that login uses. isAvailable and shareWebpage both run register and an installation
 * check before anything else, and turn any Throwable into false. Thumbnails are built from PNG
 * bytes by thumb; when that yields nothing, the share goes out without an image.
 */
package com.nortafen.app.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.nortafen.app.data.WeChatLogin
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream

/**
 * 分享到微信——与登录共用 [WeChatSdk]（同一 IWXAPI）。
 * 缩略图：PNG 字节 → 居中裁正方 → 缩到 200px → JPEG ≤ 32KB。
 */
internal object WeChatShare {

    /** 是否可分享：已配置 + AppId 已注册 + 装有微信。 */
    fun isAvailable(): Boolean = try {
            // Each call runs register, which returns early once the same appId is held.
            WeChatLogin.configured && WeChatSdk.register(WeChatLogin.APP_ID) && WeChatSdk.isInstalled()
        } catch (_: Throwable) {
            false
        }

    /**
     * 网页分享（scene=0 好友 / 1 朋友圈）。
     */
    fun shareWebpage(title: String, description: String, url: String, thumbPng: ByteArray?, timeline: Boolean): Boolean {
        return try {
            // These returns leave the function directly with false.
            if (url.isBlank() || !WeChatLogin.configured) return false
            if (!WeChatSdk.register(WeChatLogin.APP_ID)) return false
            val api = WeChatSdk.apiOrNull() ?: return false
            if (!api.isWXAppInstalled) return false
            val obj = WXWebpageObject().apply { webpageUrl = url }
            val msg = WXMediaMessage(obj).apply {
                this.title = title.trim().take(512)
                this.description = description.trim().take(512)
                thumb(thumbPng)?.let { thumbData = it }   // 缩略图压到 32KB 内
            }
            val req = SendMessageToWX.Req().apply {
                transaction = "nortafen_share_${System.currentTimeMillis()}"
                this.message = msg
                scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
            }
            // true only means WeChat accepted the request; the outcome arrives later in
            // WeChatSdk.handleResp, which just logs it.
            api.sendReq(req)
        } catch (_: Throwable) {
            false
        }
    }

    /** PNG → 微信缩略图：居中裁正方 → 缩 200px → JPEG ≤ 32KB，压不下则为 null。 */
    private fun thumb(png: ByteArray?): ByteArray? {
        if (png == null || png.isEmpty()) return null
        return try {
            // Undecodable bytes give null here.
            val src = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
            val w = src.width; val h = src.height
            // Center square crop: a 300x200 source gives side 200 at x offset 50, y offset 0.
            val sq = Bitmap.createBitmap(src, (w - minOf(w, h)) / 2, (h - minOf(w, h)) / 2, minOf(w, h), minOf(w, h))
            // The result is always 200x200, so smaller sources are scaled up.
            val small = Bitmap.createScaledBitmap(sq, 200, 200, true)
            var q = 80
            var bytes = ByteArray(0)
            // Tries quality 80, 70, 60, 50, 40 and 30 in turn, stopping at the first result of at
            // most 32768 bytes; q is lowered before the check, so after quality 30 it is 20 and
            // the loop ends.
            while (true) {
                bytes = ByteArrayOutputStream().use { bos -> small.compress(Bitmap.CompressFormat.JPEG, q, bos); bos.toByteArray() }
                q -= 10
                if (bytes.size <= 32 * 1024 || q < 30) break
            }
            // If the image is still above 32 KB at quality 30, no thumbnail is returned.
            if (bytes.size <= 32 * 1024) bytes else null
        } catch (_: Throwable) { null }
    }

    private fun maxEdge(bmp: Bitmap): Int = maxOf(bmp.width, bmp.height)
}
