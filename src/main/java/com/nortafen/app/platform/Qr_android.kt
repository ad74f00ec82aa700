/*
 * Android side of the QR helpers: one function renders text into a black-on-white QR bitmap with
 * ZXing, the other registers a scan activity launcher in Compose and returns a lambda that starts
 * it. Bad input does not throw: encoding failures become null and blank scan results are ignored.
 */
package com.nortafen.app.platform

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * [qrCodeBitmap] 的 Android 实现：用 ZXing `QRCodeWriter` 编成 1-bit 矩阵，逐像素转 [ImageBitmap]。
 *
 * 内容为空、尺寸非正或编码抛异常时返回 null。
 */
fun qrCodeBitmap(content: String, sizePx: Int): ImageBitmap? {
    return runCatching {
        // This return exits qrCodeBitmap itself, so blank content or a non-positive size gives
        // null before any encoding.
        if (content.isBlank() || sizePx <= 0) return null
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2,
        )
        // Uses UTF-8, error correction level M and a 2-module quiet zone; the bitmap takes the
        // matrix's own width and height.
        val matrix = QRCodeWriter()
            .encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Set bits become opaque black and clear bits opaque white, in row-major order.
                pixels[row + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            .apply { setPixels(pixels, 0, w, 0, 0, w, h) }
            .asImageBitmap()
    }.getOrNull()
}

/**
 * [rememberQrScanner] 的 Android 实现：ZXing Journey `ScanContract`。
 *
 * 用 `rememberLauncherForActivityResult` 注册启动点；扫码结果非空时交给最新的 [onResult]。
 * 返回的 lambda 启动扫码（不锁定屏幕方向）。
 */
@Composable
fun rememberQrScanner(onResult: (String) -> Unit): () -> Unit {
    val latest = rememberUpdatedState(onResult)
    // Blank or null scan contents never reach the callback; reading latest.value means the newest
    // onResult after recomposition is the one called.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let(latest.value)
    }
    return {
        launcher.launch(
            ScanOptions().apply {
                setOrientationLocked(false)
            },
        )
    }
}
