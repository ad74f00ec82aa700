package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.urlEncode
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

/**
 * 分片上传（AI 接口主机）：文件按 sliceSize 切片，每片一个 multipart POST
 * `<base>/upload?<query>&uploadId=&index=&count=`，片内容放在表单字段 formField。
 * 最后一片的应答即结果：`{ id, size, uploaded, warning }`。
 */
object SliceUploader {
    /** 待上传的文件；mediaType 缺省时按 declaredType 发送。 */
    class UploadField(
        val filename: String,
        val declaredType: String,
        val bytes: ByteArray,
        val mediaType: MediaType?,
    )

    class Result(val id: Long, val finalSize: Long, val json: JSONObject?)

    suspend fun upload(
        base: String,
        query: Map<String, String>,
        formField: String,
        field: UploadField,
        sliceSize: Int,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Result {
        val total = field.bytes.size
        val count = maxOf(1, (total + sliceSize - 1) / sliceSize)
        val uploadId = UUID.randomUUID().toString()
        val token = Session.token()
        val headers = if (token.isNullOrBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")
        var json: JSONObject? = null
        for (i in 0 until count) {
            val from = i * sliceSize
            val to = minOf(total, from + sliceSize)
            val part = field.bytes.copyOfRange(from, to)
                .toRequestBody(field.mediaType ?: field.declaredType.toMediaTypeOrNull())
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(formField, field.filename, part)
                .build()
            val body = Buffer().also { form.writeTo(it) }.readByteArray()
            val qs = (query + mapOf("uploadId" to uploadId, "index" to "$i", "count" to "$count"))
                .entries.joinToString("&") { "${urlEncode(it.key)}=${urlEncode(it.value)}" }
            val r = Http.send(
                "POST", "${base.trimEnd('/')}/upload?$qs", headers,
                bytes = body, contentType = form.contentType().toString(), readTimeoutMs = 120_000,
            )
            if (!r.isSuccessful) throw ApiException("上传失败（HTTP ${r.code}）")
            json = runCatching { JSONObject(r.body) }.getOrNull()
            onProgress(to.toLong(), total.toLong())
        }
        return Result(Json.long(json, "id"), json?.optLong("size", total.toLong()) ?: total.toLong(), json)
    }
}
