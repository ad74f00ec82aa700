/*
 * Holds a status code, a text body and optional bytes; success means 200 to 299.
 */
package com.nortafen.app.platform

/** HTTP 响应（承载 JSON / 文本与二进制）。 */
@Suppress("ArrayInDataClass")
data class HttpResponse(
    val code: Int,
    val body: String,
    val bytes: ByteArray? = null,
) {
    val isSuccessful: Boolean get() = code in 200..299
}
