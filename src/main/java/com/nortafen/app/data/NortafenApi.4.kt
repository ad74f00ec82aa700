package com.nortafen.app.data

import android.util.Log
import com.nortafen.app.BuildConfig
import com.nortafen.app.json.JSONArray
import com.nortafen.app.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Nortafen 后端 API。
 */
object NortafenApi {

    suspend fun fetchTaskAttachments(taskId: Long): List<TaskAttachment> {
        // This only enforces login; the account id is not used in the query.
        Session.accountId() ?: throw AuthException("请先登录")

        // This returns at most the 50 newest attachments, ordered by id descending.
        val query = """query(${'$'}id: bigint!) {
            rows: deliverable(where: { ud_suoshurenwu_id: { _eq: ${'$'}id } }, order_by: { id: desc }, limit: 50) {
                id name kind status file { url name }
            }
        }"""
        val data = Gql.call(query, mapOf("id" to taskId), true)
        val rows = data.optJSONArray("rows") ?: return emptyList()
        val out = mutableListOf<TaskAttachment>()
        for (i in 0 until rows.length()) {
            // Entries that are not JSON objects are skipped. A missing "file" object gives a null
            // url.
            val d = rows.optJSONObject(i) ?: continue
            out.add(TaskAttachment(
                Json.long(d, "id"),
                Json.str(d, "name"),
                Json.str(d, "status"),
                Json.str(d, "kind"),
                d.optJSONObject("file")?.let { Json.strOrNull(it, "url") }
            ))
        }
        return out
    }

    /** 上传一个文件给 AI 用。 */
    suspend fun uploadAiFile(bytes: ByteArray, filename: String, mime: String): String {
        return withContext(Dispatchers.Default) {
            uploadAiFileBlock(bytes, filename, mime)
        }
    }

    /**
     * 上传任务附件，返回新记录的 id。
     */
    suspend fun uploadTaskAttachment(
        taskId: Long,
        projectId: Long,
        bytes: ByteArray,
        filename: String,
        mime: String
    ): Long = withContext(Dispatchers.Default) {
        val aiBase = BuildConfig.NORTAFEN_AI_API_BASE
        val schema = BuildConfig.NORTAFEN_SCHEMA_ID

        // 分片上传
        val qs = mapOf(
            "schema" to schema,
            "table" to "deliverable-fk",
            "field" to "ud_fujian_d4e1a7",
            "targetType" to "ud_suoshudteshurenwu",
            "targetId" to taskId.toString(),
            "projectInfoUid" to projectId.toString(),
        )
        Log.i("NortafenApi", "upload.start file=$filename bytes=${bytes.size}")

        val mediaType = mime.toMediaTypeOrNull()
        // The check is case-sensitive, so "photo.PNG" is declared as application/octet-stream.
        // mediaType is null when mime cannot be parsed.
        val field = if (filename.endsWith(".png")) {
            SliceUploader.UploadField(filename = filename, declaredType = "image/png", bytes = bytes, mediaType = mediaType)
        } else {
            SliceUploader.UploadField(filename = filename, declaredType = "application/octet-stream", bytes = bytes, mediaType = mediaType)
        }

        val result = try {
            // The slice size is 5 * 1024 * 1024 = 5,242,880 bytes. The progress callback only
            // logs.
            SliceUploader.upload(aiBase, qs, "file", field, 5 * 1024 * 1024) { done, total ->
                Log.d("NortafenApi", "upload.progress done=$done total=$total")
            }
        } catch (e: Exception) {
            // The error is logged and rethrown unchanged, so callers see the original exception
            // type.
            Log.e("NortafenApi", "upload.failed", e)
            throw e
        }

        // A missing JSON body or "uploaded" field counts as 0. The transfer itself may have
        // finished, but fewer than 1 stored record is treated as a failure.
        val uploaded = result.json?.optInt("uploaded", 0) ?: 0
        if (uploaded < 1) {
            val warn = result.json?.optString("warning")
            throw ApiException("上传成功但未落库（${warn ?: "unknown"}）", 0)
        }
        Log.i("NortafenApi", "upload.ok uploaded=$uploaded finalSize=${result.finalSize}")

        return@withContext result.id
    }

    suspend fun joinProjectViaFlow(mima: String): Int {
        Session.accountId() ?: throw AuthException("请先登录")
        // The account id is read again here. If it were null by now, 0 would be sent.
        val res = invokeFlow("8201b7f4-78e8-4cca-bed5-093e3184d804", JSONObject()
            .put("argsmdyi5uyk", mima.trim())
            .put("argsmdyi5vbe", Session.accountId() ?: 0L))
        if (res.has("argsmdyi8j75")) return res.optInt("argsmdyi8j75", 0)
        val data = res.optJSONObject("data")
        if (data?.has("argsmdyi8j75") == true) return data.optInt("argsmdyi8j75", 0)
        // Last resort when the known key is absent: the first top-level value that is a Number is
        // returned, truncated to Int. 0 means nothing numeric came back.
        val it = res.keys()
        while (it.hasNext()) {
            val v = res.opt(it.next())
            if (v is Number) return v.toInt()
        }
        return 0
    }

    /**
     * 个人看板：通过 ud_yonghu002dxiangmu_4d7a08（用户-项目表）反查当前用户参与的项目，
     * 拉项目详情 + 各节点进度。
     */
    suspend fun fetchMyProjectsViaMember(): List<Project> {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // This returns at most 100 membership rows, newest first.
        val query = """query(${'$'}aid: bigint!) {
            rows: ud_yonghu002dxiangmu_4d7a08(
                where: { account: { id: { _eq: ${'$'}aid } } },
                order_by: { id: desc },
                limit: 100
            ) {
                id
                ud_xiangmu_eba66b {
                    id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c
                    ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78
                    ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f ud_youxianji_2edca4
                    ud_xiangmubeizhu_72fd95 ud_xiangmufenlei_ac10a7
                    ud_xchanpin_f53999 { id chanpinmingcheng }
                    jd: xiangmujindu(order_by: {ud_shunxu_e01571: asc}) {
                        ud_jiedianjinduzhuangtai_41337b ud_shifouqueren_b11c16
                        tpl: ud_xiangmujiedian_f3cc6e { ud_jiedianmingcheng_fe6cc5 }
                    }
                }
            }
        }"""
        val fallbackQuery = """query(${'$'}aid: bigint!) {
            rows: ud_yonghu002dxiangmu_4d7a08(
                where: { account: { id: { _eq: ${'$'}aid } } },
                order_by: { id: desc },
                limit: 100
            ) {
                id
                ud_xiangmu_eba66b {
                    id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c
                    ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78
                    ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f ud_youxianji_2edca4
                    ud_xiangmubeizhu_72fd95 ud_xchanpin_f53999 { id chanpinmingcheng }
                }
            }
        }"""
        // 完整查询失败（非登录错误）时退回不含分类与节点进度的精简查询
        val data = try {
            Gql.call(query, mapOf("aid" to aid), true)
        } catch (e: AuthException) {
            throw e
        } catch (e: Exception) {
            // Any failure other than AuthException retries once with the reduced query. A login
            // error is rethrown at 159 so it is never masked by this retry.
            Gql.call(fallbackQuery, mapOf("aid" to aid), true)
        }
        val rows = data.optJSONArray("rows") ?: return emptyList()
        // Parsing runs on Dispatchers.Default, off the caller's context.
        return withContext(Dispatchers.Default) { fetchMyProjectsRows(rows) }
    }

    suspend fun fetchProjectLinks(projectId: Long): ProjectLinks {
        Session.accountId() ?: throw AuthException("请先登录")
        val query = """query(${'$'}id: bigint!) {
            rows: ud_xiangmuliebiao_8fc9ab(where: { id: { _eq: ${'$'}id } }, limit: 1) {
                ud_xiangmuxiangqingdizhi_923b7d
                ud_xiangmudingyuedizhi_d19af1
                ud_jiaofudizhi_d7fa90
                ud_xiangmuwendang_07bf43
            }
        }"""
        val data = Gql.call(query, mapOf("id" to projectId), true)
        // When no row matches, every link is the ProjectLinks default.
        val row = data.optJSONArray("rows")?.optJSONObject(0) ?: return ProjectLinks()
        return ProjectLinks(
            Json.str(row, "ud_xiangmuxiangqingdizhi_923b7d"),
            Json.str(row, "ud_xiangmudingyuedizhi_d19af1"),
            Json.str(row, "ud_jiaofudizhi_d7fa90"),
            Json.str(row, "ud_xiangmuwendang_07bf43"),
        )
    }

    /** 解析项目列表 rows → List<Project>。 */
    private fun fetchMyProjectsRows(rows: JSONArray): List<Project> {
        val out = mutableListOf<Project>()
        for (i in 0 until rows.length()) {
            val mx = rows.optJSONObject(i) ?: continue
            val xiang = mx.optJSONObject("ud_xiangmu_eba66b") ?: continue
            // Rows whose project id is not positive are skipped rather than producing a Project.
            val pid = Json.long(xiang, "id"); if (pid <= 0) continue
            out.add(Project(
                id = pid,
                title = Json.str(xiang, "ud_xiangmumingcheng_b42245"),
                status = Json.str(xiang, "ud_xiangmuzhuangtai_bf3b1c").ifBlank { "preparing" },
                note = Json.strOrNull(xiang, "ud_xiangmubeizhu_72fd95"),
            ))
        }
        return out
    }
}
