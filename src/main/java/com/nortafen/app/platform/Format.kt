/*
 * Formats numbers and file sizes by hand, and wraps java.net URL encoding and java.util base64url
 * decoding.
 */
package com.nortafen.app.platform

import java.net.URLEncoder
import java.util.Base64

/**
 * 把数值格式化为固定小数位的字符串，不依赖平台的格式化 API。
 */
fun formatFixed(value: Double, decimals: Int): String {
    if (value.isNaN()) return "NaN"
    if (value.isInfinite()) return if (value > 0) "∞" else "-∞"
    val neg = value < 0
    val a = if (neg) -value else value
    val scale = pow10(decimals)
    // For example, 1.05 with decimals 2 gives scale 100 and scaled 105, so intPart is 1 and
    // fracPart is 5, which is padded to "05" to give "1.05".
    val scaled = kotlin.math.round(a * scale).toLong()
    val intPart = scaled / scale
    val fracPart = scaled % scale
    val sb = StringBuilder()
    if (neg) sb.append('-')
    sb.append(intPart)
    if (decimals > 0) {
        sb.append('.')
        val frac = fracPart.toString()
        repeat(decimals - frac.length) { sb.append('0') }
        sb.append(frac)
    }
    return sb.toString()
}

fun formatSizeMb(bytes: Long): String {
    if (bytes <= 0) return "大小未知"
    val mb = bytes / 1024.0 / 1024.0
    // For example, 1,572,864 bytes gives "1.5 MB", while 1,500 bytes gives "1 KB" because whole
    // kilobytes are rounded down.
    return if (mb >= 1.0) "${formatFixed(mb, 1)} MB" else "${bytes / 1024} KB"
}

private fun pow10(n: Int): Long {
    var r = 1L
    repeat(n) { r *= 10L }
    return r
}

/** URL 组件编码（UTF-8，空格编码为 %20）。 */
fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** base64url（可无填充）解码为 UTF-8 串；不是合法 base64url 时 null。 */
fun base64UrlDecodeToString(s: String): String? =
    runCatching { String(Base64.getUrlDecoder().decode(s), Charsets.UTF_8) }.getOrNull()
