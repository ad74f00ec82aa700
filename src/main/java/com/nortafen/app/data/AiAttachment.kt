/*
 * Holds an attachment's name, MIME type, byte size, reference and upload status, derives display
 * fields from them, and converts to and from short-keyed JSON. Lists are written as a plain JSON
 * array by listToJson, while listFrom reads them from an "att" array inside a message object,
 * skipping non-object items and entries whose name is blank.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 对话附件元数据（图片 / 文档）。只记录元信息 [name][mime][size] 与引用 [url]。
 */
data class AiAttachment(
    val name: String,
    val mime: String,
    val size: Int,
    /** 附件引用。 */
    val url: String = "",
    val status: Status = Status.UPLOADING,
) {
    enum class Status { UPLOADING, READY, FAILED }

    val isImage: Boolean get() = mime.startsWith("image/")
    val kind: String
        get() = when {
            isImage -> "image"
            mime.contains("pdf") -> "pdf"
            // Checks run in order, so an image MIME wins first; otherwise a name suffix also
            // counts, e.g. mime "application/octet-stream" with name "Report.DOCX" gives "word".
            mime.contains("word") || name.lowercase().endsWith(".docx") -> "word"
            mime.contains("excel") || name.lowercase().endsWith(".xlsx") -> "excel"
            else -> "file"
        }
    val sizeText: String
        get() = when {
            // Integer division truncates, so 1,572,864 bytes shows as "1 MB".
            size >= 1024 * 1024 -> "${size / (1024 * 1024)} MB"
            size >= 1024 -> "${size / 1024} KB"
            else -> "$size B"
        }

    /** 序列化进消息 JSON（字段短名）。 */
    fun toJson(): JSONObject = JSONObject()
        .put("n", name).put("m", mime).put("s", size).put("u", url).put("st", status.name)

    companion object {
        fun from(o: JSONObject): AiAttachment? {
            val n = o.optString("n"); if (n.isBlank()) return null
            return AiAttachment(
                name = n,
                mime = o.optString("m"),
                size = o.optInt("s", 0),
                url = o.optString("u"),
                status = runCatching { Status.valueOf(o.optString("st")) }.getOrDefault(Status.READY),
            )
        }
        fun listToJson(list: List<AiAttachment>): JSONArray =
            JSONArray().also { arr -> list.forEach { arr.put(it.toJson()) } }
        fun listFrom(o: JSONObject?): List<AiAttachment> {
            val arr = o?.optJSONArray("att") ?: return emptyList()
            return buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { from(it)?.let(::add) } }
        }
    }
}
