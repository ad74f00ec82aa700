/*
 * Thin wrappers over Http.send that fix the method: postJson defaults the content type to JSON,
 * get sends no body, and putBytes uploads bytes and throws on a non-2xx code where the others
 * return the response.
 */
@file:JvmName("HttpKt")

package com.nortafen.app.platform

suspend fun Http.postJson(
    url: String,
    headers: Map<String, String>,
    body: String,
    connectTimeoutMs: Long = 15_000,
    readTimeoutMs: Long = 30_000,
): HttpResponse = send(
    method = "POST",
    url = url,
    headers = headers,
    body = body,
    contentType = "application/json; charset=utf-8",
    connectTimeoutMs = connectTimeoutMs,
    readTimeoutMs = readTimeoutMs,
)

suspend fun Http.get(
    url: String,
    headers: Map<String, String> = emptyMap(),
    connectTimeoutMs: Long = 15_000,
    readTimeoutMs: Long = 30_000,
): HttpResponse = send(
    method = "GET",
    url = url,
    headers = headers,
    connectTimeoutMs = connectTimeoutMs,
    readTimeoutMs = readTimeoutMs,
)

suspend fun Http.putBytes(
    url: String,
    headers: Map<String, String>,
    bytes: ByteArray,
    contentType: String,
) {
    val response = send(
        method = "PUT",
        url = url,
        headers = headers,
        bytes = bytes,
        contentType = contentType,
    )
    // Raises IllegalStateException through error, so callers get no response object to inspect.
    if (!response.isSuccessful) error("文件上传失败（HTTP ${response.code}）")
}
