/*
 * Attaches a file to a task in three calls. First a presign mutation keyed by the bytes' MD5, then
 * a PUT of the bytes to the returned URL, then an insert_deliverable_one mutation that links the
 * returned fileId to the task. Unlike uploadAiFile, it throws instead of returning null, so each
 * failure reaches the caller with its message.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.md5Base64
import com.nortafen.app.platform.putBytes

/** 上传附件到某任务：预签名 → PUT → 创建 deliverable。
 *  返回 deliverable.id；失败抛 IllegalStateException / AuthException。 */
suspend fun uploadTaskAttachment(
    bytes: ByteArray,
    mime: String,
    filename: String,
    taskId: Long,
    projectId: Long,
): Long {
    // The login check runs before the size checks, so a signed-out user gets AuthException even
    // for an empty file.
    Session.accountId() ?: throw AuthException("请先登录")
    if (bytes.isEmpty()) error("文件为空")
    if (bytes.size > 8 * 1024 * 1024) error("文件超过 8MB")
    val md5 = md5Base64(bytes)
    // 格式枚举：JPEG/PNG/WEBP/PDF（按 mime）
    val fmt = when {
        // Anything that is not png, webp or pdf, including non-image mime types, is sent as JPEG.
        mime.contains("png", true) -> "PNG"
        mime.contains("webp", true) -> "WEBP"
        mime.contains("pdf", true) -> "PDF"
        else -> "JPEG"
    }
    val presignQ = "mutation(\$m: String!) {\n" +
        "            filePresignedUrl(md5Base64: \$m, format: $fmt) {\n" +
        "                fileId name suffix contentType uploadUrl uploadHeaders downloadUrl\n" +
        "            }\n" +
        "        }"
    val presign = Gql.call(presignQ, mapOf("m" to md5), true)
        .optJSONObject("filePresignedUrl") ?: error("预签名失败")
    val fileId = Json.long(presign, "fileId")
    val uploadUrl = Json.str(presign, "uploadUrl")
    // A fileId of 0 counts as missing, because the deliverable record must reference it.
    if (fileId == 0L || uploadUrl.isBlank()) error("预签名返回不完整")
    val hdrs = presign.optJSONObject("uploadHeaders")
    val extra = mutableMapOf<String, String>()
    if (hdrs != null) for (k in hdrs.keys()) { val v = hdrs.optString(k); if (v.isNotBlank()) extra[k] = v }
    Http.putBytes(uploadUrl, extra, bytes, mime.ifBlank { "application/octet-stream" })

    val obj = JSONObject()
        .put("name", filename.ifBlank { "附件" })
        .put("kind", "附件")
        .put("status", "已提交")
        .put("ud_suoshurenwu_id", taskId)
    // A projectId of 0 or below leaves the project link off the record.
    if (projectId > 0) obj.put("ud_suoshu_xiangmu_id", projectId)
    obj.put("file_id", fileId)
    val q = "mutation(\$obj: deliverable_insert_input!) {\n" +
        "            insert_deliverable_one(object: \$obj) { id }\n" +
        "        }"
    val res = Gql.call(q, mapOf("obj" to obj), true)
    return Json.long(res.optJSONObject("insert_deliverable_one"), "id")
}
