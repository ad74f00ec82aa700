/*
 * Wraps the project-space HTTP endpoints in suspend functions that build a query string plus a
 * JSON or binary body and return one field or object from the reply. Every public function goes
 * through the private request helper. That helper adds the bearer token from Session and sends
 * through Http.send. It turns blank, unparsable, 401 or not-ok replies into ApiException or
 * AuthException. A token must exist before any call, or nothing is sent.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.urlEncode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 项目空间接口。内部 [request] 统一附加登录态（Bearer token），鉴权过期（HTTP 401）统一回登录。
 */
object ProjectWsApi {

    /**
     * The path carries its leading slash and any query string, so "/tasks/7" becomes
     * ".../api/project/tasks/7".
     */
    private fun url(path: String) = "https://www.projecthub.example/api/project$path"

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        bytes: ByteArray? = null,
        contentType: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): JSONObject {
        // Fails before building headers or touching the network when no token is stored.
        val token = Session.token() ?: throw AuthException("请先登录")
        val headers = HashMap<String, String>().apply {
            put("Authorization", "Bearer $token")
            put("Accept", "application/json")
            // Extra headers are added after the defaults, so a caller-supplied Authorization or
            // Accept would replace them.
            putAll(extraHeaders)
            // The JSON content type is set only for a JSONObject body without bytes; binary
            // uploads get their type through the contentType argument instead.
            if (bytes == null && body != null) put("Content-Type", "application/json")
        }
        // For GET and DELETE, any body or bytes passed in are dropped.
        val useBody = method == "POST" || method == "PATCH" || method == "PUT"
        // A body method without bytes sends "{}" when body is null; with bytes the string body is
        // null and contentType falls back to application/octet-stream.
        val resp = Http.send(
            method, url(path), headers,
            body = if (useBody && bytes == null) (body ?: JSONObject()).toString() else null,
            bytes = if (useBody) bytes else null,
            contentType = contentType ?: if (bytes != null) "application/octet-stream" else null,
        )
        // Checks run in order: the body must be non-blank, then valid JSON, then the status is
        // checked. A 401 with an empty or non-JSON body is treated as an empty object, so it
        // still throws AuthException and reaches SessionGuard.
        return withContext(Dispatchers.Default) {
            // The status code is put into the message, so a blank 404 yields text containing "HTTP
            // 404", which the demand methods below match on.
            if (resp.body.isBlank() && resp.code != 401) throw ApiException("服务无响应（HTTP ${resp.code}）")
            val json = try {
                JSONObject(resp.body)
            } catch (e: Exception) {
                if (resp.code == 401) JSONObject() else throw ApiException("响应解析失败（HTTP ${resp.code}）")
            }
            if (resp.code == 401) {
                // The guard is notified before the exception is thrown, so it runs even if the
                // caller swallows the AuthException.
                SessionGuard.onTokenRejected()
                throw AuthException(json.optString("msg").ifBlank { "登录已失效，请重新登录" })
            }
            // A missing "ok" counts as false, so even a 200 reply without ok:true throws.
            if (!json.optBoolean("ok", false)) {
                throw ApiException(json.optString("msg").ifBlank { "请求失败（HTTP ${resp.code}）" })
            }
            json
        }
    }

    /** 工作空间数据。 */
    suspend fun bootstrap(projectId: Long): WorkspaceData =
        WorkspaceData.from(request("GET", "/bootstrap?projectId=$projectId"))

    /** 项目维度需求列表。返回 404 时，抛友好提示。 */
    suspend fun fetchProjectDemands(projectId: Long): List<WsDemand> {
        val json = try {
            request("GET", "/demands?projectId=$projectId")
        } catch (e: ApiException) {
            // Matches on message text, so it fires for the helper's "HTTP 404" messages and also
            // for any server msg containing "404"; other ApiExceptions are rethrown unchanged.
            if (e.message.orEmpty().contains("404")) {
                throw ApiException("需求接口暂不可用（HTTP 404，后端可能尚未部署）")
            }
            throw e
        }
        // Each element of the "rows" array is converted with WsDemand.from.
        return json.listOf("rows") { WsDemand.from(it) }
    }

    /** 新建项目需求。返回 404 时，抛友好提示。 */
    suspend fun createProjectDemand(projectId: Long, name: String, detail: String = ""): WsDemand {
        val body = JSONObject().apply {
            put("name", name)
            // A blank detail is left out of the body entirely.
            if (detail.isNotBlank()) put("detail", detail)
        }
        val json = try {
            request("POST", "/demands?projectId=$projectId", body)
        } catch (e: ApiException) {
            if (e.message.orEmpty().contains("404")) {
                throw ApiException("需求功能暂不可用（后端未部署）")
            }
            throw e
        }
        // A successful reply without a "demand" object is still an error, since there is nothing
        // to build a WsDemand from.
        val demand = json.optJSONObject("demand")
            ?: throw ApiException("创建成功但没有返回需求数据")
        return WsDemand.from(demand)
    }

    /** 新建任务。返回服务端新任务 id。 */
    suspend fun createTask(
        projectId: Long, name: String, detail: String = "", category: String = "",
        stageId: Long? = null, startDate: String? = null, due: String? = null,
        realStart: String? = null, realEnd: String? = null,
        estimate: Double? = null, assigneeId: Long? = null, priority: String? = null,
    ): Long {
        val body = JSONObject().apply {
            put("projectId", projectId); put("name", name); put("detail", detail)
            // 空白的 category 不传
            if (category.isNotBlank()) put("category", category)
            if (stageId != null) put("stageId", stageId)
            // 计划起始 / 实际起止一并随创建
            if (startDate != null) put("startDate", startDate)
            if (due != null) put("due", due)
            if (realStart != null) put("realStart", realStart)
            if (realEnd != null) put("realEnd", realEnd)
            // estimate and assigneeId are sent only when non-null, like the other optional fields.
            if (estimate != null) put("estimate", estimate); if (assigneeId != null) put("assigneeId", assigneeId)
            if (priority != null) put("priority", priority)
        }
        val json = request("POST", "/tasks", body)
        // The new id is read from the nested "task" object.
        return Json.long(json.optJSONObject("task"), "id")
    }

    /** 更新任务。只传非 null 字段（要清空 due 传 due=""）。返回后端 warn（可空）。 */
    suspend fun patchTask(
        projectId: Long, taskId: Long,
        status: String? = null, due: String? = null, priority: String? = null,
        estimate: Double? = null, realHours: Double? = null,
        detail: String? = null, assigneeId: Long? = null,
        realStart: String? = null, realEnd: String? = null,
        startDate: String? = null, category: String? = null,
    ): String {
        val body = JSONObject().apply {
            // projectId is always sent. Every other field is added only when non-null, so an empty
            // string reaches the server and null leaves that field untouched.
            put("projectId", projectId)
            status?.let { put("status", it) }; due?.let { put("due", it) }
            priority?.let { put("priority", it) }; estimate?.let { put("estimate", it) }
            realHours?.let { put("realHours", it) }; detail?.let { put("detail", it) }
            assigneeId?.let { put("assigneeId", it) }
            realStart?.let { put("realStart", it) }; realEnd?.let { put("realEnd", it) }
            startDate?.let { put("startDate", it) }
            // "" 也照传；null 不改
            category?.let { put("category", it) }
        }
        // optString yields "" when the reply has no "warn", so callers get an empty string rather
        // than null.
        return request("PATCH", "/tasks/$taskId", body).optString("warn")
    }

    /** 发评论。taskId 非 null 时挂到该任务。 */
    suspend fun addComment(projectId: Long, content: String, taskId: Long? = null) {
        val body = JSONObject().apply {
            put("projectId", projectId); put("content", content)
            // Without taskId the comment is posted at project level.
            if (taskId != null) put("taskId", taskId)
        }
        request("POST", "/comments", body)
    }

    /** 迭代人工确认。 */
    suspend fun confirmStage(projectId: Long, stageId: Long) {
        // The stage is named only in the path; the body carries just projectId.
        request("POST", "/stages/$stageId/confirm", JSONObject().put("projectId", projectId))
    }

    /** 凭邀请码加入项目。 */
    suspend fun join(projectId: Long, code: String) {
        val body = JSONObject().apply { put("projectId", projectId); put("code", code) }
        request("POST", "/join", body)
    }

    /** 重置邀请码。返回后端下发的新邀请码。 */
    suspend fun resetInviteCode(projectId: Long): String {
        val json = request("POST", "/invite-code", JSONObject().put("projectId", projectId))
        // Returns "" if the reply lacks "code".
        return json.optString("code")
    }

    /** 按手机号或账号拉成员进项目。 */
    suspend fun addMember(projectId: Long, phoneOrAccount: String) {
        // Phone numbers and account names both go in the "phone" field.
        val body = JSONObject().apply { put("projectId", projectId); put("phone", phoneOrAccount) }
        request("POST", "/members", body)
    }

    /** 移除成员（memberRowId=成员行 id）。 */
    suspend fun removeMember(projectId: Long, memberRowId: Long) {
        // DELETE sends no body, so projectId travels in the query string.
        request("DELETE", "/members/$memberRowId?projectId=$projectId")
    }

    /**
     * 上传文件到项目空间（二进制流）。文件名经 URL 编码放进 X-File-Name；note 作查询参数（编码）。
     */
    suspend fun uploadFile(
        projectId: Long, fileName: String, bytes: ByteArray,
        taskId: Long? = null, note: String = "",
    ) {
        // For projectId=5, taskId=9 and a blank note, this builds "?projectId=5&taskId=9". A
        // non-blank note is appended after urlEncode.
        val q = buildString {
            append("?projectId=").append(projectId)
            taskId?.let { append("&taskId=").append(it) }
            if (note.isNotBlank()) append("&note=").append(urlEncode(note))
        }
        // Passing bytes keeps the JSON Content-Type off and sends the raw array as the body. The
        // file name is encoded so it can travel in a header.
        request(
            "POST", "/files/upload$q", bytes = bytes,
            contentType = "application/octet-stream",
            extraHeaders = mapOf("X-File-Name" to urlEncode(fileName)),
        )
    }

    /** 文件预览：返回后端的预览数据。 */
    suspend fun previewFile(projectId: Long, fileId: Long): JSONObject =
        request("GET", "/files/$fileId/preview?projectId=$projectId")
}
