/*
 * Runs suspending OkHttp calls on Dispatchers.IO through one lazily built client whose interceptor
 * can redirect https URLs to a backend via backendUrl. send derives a client with per-call
 * timeouts and returns the code and text without throwing on HTTP errors. getBytes uses the shared
 * client, throws on a non-2xx code and caps the download size.
 */
package com.nortafen.app.platform

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 共享 HTTP 客户端（OkHttp，请求均在 Dispatchers.IO 执行）。
 *
 * 调用方的 headers 原样透传；send 中的 Content-Type 改由请求体的媒体类型承载。
 */
object Http {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain -> chain.proceed(chain.request().let { it.newBuilder().url(backendUrl(it.url.toString())).build() }) }
            .build()
    }

    /** System property nortafen.backend = BASE (e.g. http://127.0.0.1:PORT): https://HOST/PATH?Q goes to BASE/HOST/PATH?Q. */
    private fun backendUrl(url: String): String {
        val base = System.getProperty("nortafen.backend")?.trimEnd('/')
        // A blank or absent property, or any URL not starting with https, such as an http one,
        // leaves the URL unchanged; a trailing slash on BASE is trimmed first so the join has a
        // single slash.
        return if (base.isNullOrBlank() || !url.startsWith("https://")) url else "$base/${url.removePrefix("https://")}"
    }

    /** JSON / 文本请求。bytes 非空则优先按字节发送（用于二进制上传）。 */
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        bytes: ByteArray? = null,
        contentType: String? = null,
        connectTimeoutMs: Long = 15_000,
        readTimeoutMs: Long = 30_000,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val m = method.trim().uppercase()
        val http = clientWith(connectTimeoutMs, readTimeoutMs)
        // A Content-Type header, matched case-insensitively, wins over the parameter, which wins
        // over the JSON default.
        val resolvedContentType = headerValue(headers, "Content-Type")
            ?: contentType
            ?: "application/json; charset=utf-8"
        // An unparsable type yields null, and the body is then sent without a media type.
        val mediaType = resolvedContentType.toMediaTypeOrNull()
        val requestBody = when {
            bytes != null -> bytes.toRequestBody(mediaType)
            body != null -> body.toRequestBody(mediaType)
            else -> null
        }
        val req = Request.Builder().url(url).apply {
            // Content-Type is left out here so the single value chosen above, carried by the body,
            // is the one sent.
            headers.forEach { (k, v) ->
                if (!k.equals("Content-Type", ignoreCase = true)) header(k, v)
            }
        }
        when {
            // GET drops any body; other methods go to method(), where OkHttp rejects POST, PUT or
            // PATCH without a body, so a bare PUT throws IllegalArgumentException.
            m == "GET" -> req.get()
            m == "DELETE" && requestBody == null -> req.delete()
            else -> req.method(m, requestBody)
        }
        // Network failures surface as IOException from execute, HTTP error codes do not throw, and
        // a missing body becomes an empty string.
        http.newCall(req.build()).execute().use { resp ->
            HttpResponse(
                code = resp.code,
                body = resp.body?.string() ?: "",
            )
        }
    }

    /** 直接下载为字节，带大小上限防爆内存。 */
    suspend fun getBytes(
        url: String,
        headers: Map<String, String> = emptyMap(),
        maxBytes: Int = 4 * 1024 * 1024,
    ): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("下载失败（HTTP ${resp.code}）")
            val body = resp.body ?: error("下载失败：空响应")
            // contentLength is -1 when the server sends no length, so this check passes and the
            // loop below enforces the cap instead.
            val contentLength = body.contentLength()
            if (contentLength > maxBytes.toLong()) {
                error("内容过大（${contentLength} 字节，上限 ${maxBytes}）")
            }
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read
                    // With the default cap of 4194304 bytes, a stream reaching 4194305 fails on
                    // that chunk before it is written.
                    if (total > maxBytes) error("内容过大（超过 ${maxBytes} 字节上限）")
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        }
    }

    /** 取不同超时的客户端：在共享客户端基础上覆盖连接 / 读超时。 */
    private fun clientWith(connectTimeoutMs: Long, readTimeoutMs: Long): OkHttpClient =
        client.newBuilder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .build()

    private fun headerValue(headers: Map<String, String>, name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
