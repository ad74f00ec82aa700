/*
 * Percent-decodes URL components into UTF-8 text, gathering bytes first so that multi-byte escapes
 * combine before a single final decode. JvmName exposes these functions to Java as DeepLinksKt.
 */
@file:JvmName("DeepLinksKt")

package com.nortafen.app.platform

import kotlin.text.decodeToString

// URL/UTF-8 解码：%XX → 字节，'+' → 空格，再按 UTF-8 还原；无 %/+ 的快路径直接返回。
internal fun decodeUriComponent(s: String): String {
    if (!s.contains('%') && !s.contains('+')) return s
    val bytes = ArrayList<Byte>(s.length)
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        when {
            ch == '+' -> bytes.add(' '.code.toByte())
            // Example: "a%20b+c" gives "a b c"; "%zz", or "%4" at the end, is not a valid escape
            // and stays literal.
            ch == '%' && i + 3 <= s.length -> {
                val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) { bytes.add(v.toByte()); i += 2 } else bytes.add(ch.code.toByte())
            }
            ch.code < 0x80 -> bytes.add(ch.code.toByte())
            // 非 ASCII 字符（含代理对）按 UTF-8 编成字节。
            else -> {
                // A high surrogate takes its partner, so the pair encodes as one character; i =
                // end - 1 plus the i++ below moves past both.
                val end = if (ch.isHighSurrogate() && i + 1 < s.length) i + 2 else i + 1
                s.substring(i, end).encodeToByteArray().forEach { bytes.add(it) }
                i = end - 1
            }
        }
        i++
    }
    // Invalid UTF-8 becomes replacement characters rather than an exception.
    return bytes.toByteArray().decodeToString()
}

/** URL 组件解码，同 [decodeUriComponent]。 */
fun String.urlDecode(): String = decodeUriComponent(this)
