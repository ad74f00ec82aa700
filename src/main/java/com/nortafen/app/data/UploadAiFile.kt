/*
 * Uploads one file in two steps. A GraphQL mutation carrying the content's MD5 and a format name
 * returns presigned upload and download URLs. The bytes are then PUT to the upload URL with any
 * headers the server supplied. After the size check, every failure, whether thrown or from missing
 * data, ends as null, so callers get either a URL or nothing.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.md5Base64
import com.nortafen.app.platform.putBytes

/** 上传单个文件给 AI。成功返回下载 URL；失败、文件为空或超过 8MB 返回 null。 */
suspend fun uploadAiFile(bytes: ByteArray, filename: String, mime: String): String? {
    // 8 * 1024 * 1024 = 8388608 bytes, so a file of exactly that size is still accepted.
    if (bytes.isEmpty() || bytes.size > 8 * 1024 * 1024) return null
    return runCatching {
        // 按 mime 或文件后缀选格式枚举，都不匹配为 OTHER
        val low = filename.lowercase()
        // The first matching branch wins: mime "image/png" with the name "a.jpg" gives PNG.
        val fmt = when {
            mime.contains("png", true) || low.endsWith(".png") -> "PNG"
            mime.contains("webp", true) || low.endsWith(".webp") -> "WEBP"
            mime.contains("pdf", true) || low.endsWith(".pdf") -> "PDF"
            mime.contains("jpeg", true) || low.endsWith(".jpg") || low.endsWith(".jpeg") -> "JPEG"
            mime.contains("gif", true) || low.endsWith(".gif") -> "GIF"
            mime.contains("svg", true) || low.endsWith(".svg") -> "SVG"
            low.endsWith(".docx") || mime.contains("officedocument.wordprocessingml", true) -> "DOCX"
            low.endsWith(".doc") || mime.contains("msword", true) -> "DOC"
            low.endsWith(".xlsx") || mime.contains("spreadsheetml", true) -> "XLSX"
            low.endsWith(".txt") || low.endsWith(".md") || low.endsWith(".csv") || mime.startsWith("text/", true) -> "TXT"
            mime.contains("mp4", true) || low.endsWith(".mp4") -> "MP4"
            else -> "OTHER"
        }
        val q = "mutation(\$m: String!) {\n" +
            "                    filePresignedUrl(md5Base64: \$m, format: $fmt) {\n" +
            "                        fileId uploadUrl uploadHeaders downloadUrl\n" +
            "                    }\n" +
            "                }"
        // runCatching is inline, so this return exits uploadAiFile with null directly.
        val u = Gql.call(q, mapOf("m" to md5Base64(bytes)), true).optJSONObject("filePresignedUrl") ?: return null
        val upload = Json.str(u, "uploadUrl"); val download = Json.str(u, "downloadUrl")
        if (upload.isBlank() || download.isBlank()) return null
        val hdrs = u.optJSONObject("uploadHeaders")
        val extra = mutableMapOf<String, String>()
        // Blank header values are left out of the PUT.
        if (hdrs != null) for (k in hdrs.keys()) { val v = hdrs.optString(k); if (v.isNotBlank()) extra[k] = v }
        Http.putBytes(upload, extra, bytes, mime.ifBlank { "application/octet-stream" })
        // This URL is returned only when putBytes finishes without throwing.
        download
    }.getOrNull()
}
