// Stand-in backend (not the real service): the project workspace REST API
// (https://www.projecthub.example/api/project/...) and the sliced task-attachment upload, over the same
// project, task, stage, comment and deliverable rows the GraphQL stand-in serves.
package com.nortafen.backend

import org.json.JSONObject

object Workspace {
    private val store get() = Backend.store

    /** Workspace field → task column. */
    private val TASK_COLS = mapOf("name" to "ud_mingcheng_83557b", "detail" to "ud_xiangqing_7e3acb", "category" to "ud_fenlei_d73979",
        "status" to "ud_wanchengzhuangtai_079053", "due" to "ud_wanchengriqi_c63c29", "startDate" to "start_date", "realStart" to "real_start",
        "realEnd" to "real_end", "estimate" to "ud_gongshi_42c2b5", "realHours" to "real_hours", "priority" to "priority",
        "assigneeId" to "ud_accountrenwuchengjieren_account_54b5c0", "stageId" to "stage_id")

    private val DEMAND_LABELS = mapOf("NEW" to "新需求", "PENDING_REVIEW" to "待公开", "QUOTING" to "报价中", "BIDDING" to "竞标中",
        "PENDING_PAYMENT" to "待付款", "IN_SERVICE" to "服务中", "COMPLETED" to "已完成", "PAUSED" to "已暂停", "CLOSED" to "已关闭", "ARCHIVED" to "已归档")

    fun route(r: Req, path: String): Res {
        val me = r.login()
        val b = if (path == "/files/upload") JSONObject() else r.json()
        val pid = r.query["projectId"]?.toLongOrNull() ?: b.optLong("projectId")
        val seg = path.trim('/').split('/')
        if (r.method == "POST" && path == "/join") return join(me, pid, b.optString("code"))
        val project = store.byId(PROJECT, pid) ?: throw Fail("项目不存在（404）", 404)
        val role = store.find(MEMBER, "account_id" to me.opt("id"), MEMBER_PROJECT to pid).firstOrNull()?.optString("role")?.ifBlank { "client" }
            ?: throw Fail("你还不是这个项目的成员", 403)
        val team = role == "team"
        return when {
            r.method == "GET" && path == "/bootstrap" -> bootstrap(me, project, role)
            path == "/demands" && r.method == "GET" -> ok("rows" to store.find("xuqiu", "xiangmu_id" to pid).sortedByDescending { it.optLong("id") }.map { demand(it) })
            path == "/demands" && r.method == "POST" -> {
                val name = b.optString("name").trim().ifEmpty { throw Fail("需求名称不能为空") }
                ok("demand" to demand(store.insert("xuqiu", obj("xuqiumingcheng" to name, "xuqiumiaoshu" to b.optString("detail"), "xiangmu_id" to pid,
                    "demand_status_code" to "NEW", "ud_laiyuanbiaoqian_3e694b" to "内部需求", "ud_shichangzhanshi_4609ab" to false,
                    "account_account" to me.opt("id"), "status_updated_at" to now(), "updated_at" to now()))))
            }
            r.method == "POST" && path == "/tasks" -> {
                if (role == "member") throw Fail("没有创建任务的权限", 403)
                val t = obj("ud_xiangmuliebiao_xiangmuliebiao_963993" to pid, "ud_account_account_834fe1" to me.opt("id"), "ud_fenlei_d73979" to "任务",
                    "ud_wanchengzhuangtai_079053" to "待开始", "ud_biaoqian_4a20dd" to "", "ud_quren_gongshi" to false, "updated_at" to now())
                writeTask(t, b)
                if (str(t, "ud_mingcheng_83557b").isBlank()) throw Fail("任务名称不能为空")
                ok("task" to obj("id" to store.insert(TASK, t).optLong("id")))
            }
            r.method == "PATCH" && seg[0] == "tasks" -> {
                val t = task(pid, seg.getOrNull(1))
                if (!team && !same(t.opt("ud_account_account_834fe1"), me.opt("id")) && !same(t.opt("ud_accountrenwuchengjieren_account_54b5c0"), me.opt("id")))
                    throw Fail("没有修改这个任务的权限", 403)
                writeTask(t, b)
                t.put("updated_at", now())
                val pending = str(t, "ud_wanchengzhuangtai_079053") == "已完成" && "需客户确认" in str(t, "ud_biaoqian_4a20dd") && t.opt("ud_quren_gongshi") != true
                ok("warn" to if (pending) "这个任务需要客户确认后才算最终完成" else "")
            }
            r.method == "POST" && path == "/comments" -> {
                val content = b.optString("content").trim().ifEmpty { throw Fail("评论内容不能为空") }
                if (b.has("taskId")) task(pid, b.optString("taskId"))
                store.insert("pinglun", obj("xiangmu_id" to pid, "task_id" to b.opt("taskId"), "account_id" to me.opt("id"),
                    "ud_pinglunneirong_d9c5df" to content, "ud_nicheng_8c3840" to me.opt("username")))
                ok()
            }
            r.method == "POST" && seg[0] == "stages" && seg.getOrNull(2) == "confirm" -> {
                val s = store.find("xiangmujindu", "id" to seg[1].toLongOrNull(), "xiangmu_id" to pid).firstOrNull() ?: throw Fail("节点不存在", 404)
                s.put("ud_shifouqueren_b11c16", true).put("ud_jiedianjinduzhuangtai_41337b", "已确认")
                ok()
            }
            r.method == "POST" && path == "/invite-code" -> {
                if (role == "member") throw Fail("没有邀请权限", 403)
                project.put("ud_xiangmumima_080a72", randomCode(6))
                ok("code" to project.opt("ud_xiangmumima_080a72"))
            }
            r.method == "POST" && path == "/members" -> {
                if (!team) throw Fail("只有项目团队可以管理成员", 403)
                val phone = b.optString("phone").trim().removePrefix("+86")
                val acc = store.rows("account").firstOrNull { str(it, "phoneNumber") == phone || str(it, "username") == phone } ?: throw Fail("这个手机号还没有注册账号")
                if (store.find(MEMBER, "account_id" to acc.opt("id"), MEMBER_PROJECT to pid).isNotEmpty()) throw Fail("已经是项目成员")
                store.insert(MEMBER, obj("account_id" to acc.opt("id"), MEMBER_PROJECT to pid, "ud_shoujihao_7cd753" to acc.opt("phoneNumber"), "role" to "member"))
                ok()
            }
            r.method == "DELETE" && seg[0] == "members" -> {
                if (!team) throw Fail("只有项目团队可以管理成员", 403)
                val row = store.find(MEMBER, "id" to seg.getOrNull(1)?.toLongOrNull(), MEMBER_PROJECT to pid).firstOrNull() ?: throw Fail("成员不存在", 404)
                store.rows(MEMBER).remove(row)
                ok()
            }
            r.method == "GET" && seg[0] == "files" && seg.getOrNull(2) == "preview" -> {
                val d = store.find("deliverable", "id" to seg[1].toLongOrNull(), "ud_suoshu_xiangmu_id" to pid).firstOrNull() ?: throw Fail("文件不存在", 404)
                ok("file" to file(d), "url" to file(d).opt("url"))
            }
            r.method == "POST" && path == "/files/upload" -> {
                if (r.body.isEmpty()) throw Fail("文件为空")
                val taskId = r.query["taskId"]?.toLongOrNull()?.also { task(pid, it.toString()) }
                val d = addDeliverable(java.net.URLDecoder.decode(r.headers["x-file-name"] ?: "文件", "UTF-8"), r.body, pid, taskId, "文件")
                d.put("note", r.query["note"].orEmpty())
                ok("file" to file(d))
            }
            else -> throw Fail("404 Not Found", 404)
        }
    }

    private fun join(me: JSONObject, pid: Long, code: String): Res {
        val p = store.byId(PROJECT, pid) ?: throw Fail("项目不存在（404）", 404)
        if (code.isBlank() || str(p, "ud_xiangmumima_080a72") != code.trim()) throw Fail("邀请码不正确")
        if (store.find(MEMBER, "account_id" to me.opt("id"), MEMBER_PROJECT to pid).isEmpty())
            store.insert(MEMBER, obj("account_id" to me.opt("id"), MEMBER_PROJECT to pid, "ud_shoujihao_7cd753" to me.opt("phoneNumber"), "role" to "client"))
        return ok()
    }

    private fun task(pid: Long, id: String?): JSONObject =
        store.find(TASK, "id" to id?.toLongOrNull(), "ud_xiangmuliebiao_xiangmuliebiao_963993" to pid).firstOrNull() ?: throw Fail("任务不存在", 404)

    private fun writeTask(t: JSONObject, b: JSONObject) = b.keys().forEach { k ->
        TASK_COLS[k]?.let { col -> t.put(col, b.get(k).takeUnless { it == "" } ?: JSONObject.NULL) }
    }

    private fun name(accountId: Any?) = store.byId("account", accountId)?.optString("username").orEmpty()

    private fun demand(d: JSONObject) = obj("id" to d.opt("id"), "name" to d.opt("xuqiumingcheng"), "status" to d.opt("demand_status_code"),
        "statusLabel" to DEMAND_LABELS[str(d, "demand_status_code")], "createdAt" to d.opt("created_at"))

    private fun file(d: JSONObject): JSONObject {
        val f = store.byId("file", d.opt("file_id"))
        val size = f?.optLong("sizeBytes") ?: 0
        return obj("id" to d.opt("id"), "name" to d.opt("name"), "url" to f?.opt("url"), "status" to d.opt("status"), "note" to d.opt("note"),
            "sizeLabel" to when { size >= 1 shl 20 -> "%.1f MB".format(size / 1048576.0); size >= 1024 -> "%.1f KB".format(size / 1024.0); else -> "$size B" },
            "taskId" to d.opt("ud_suoshurenwu_id"), "at" to d.opt("created_at"), "confirmedAt" to d.opt("confirmed_at"), "contentType" to f?.opt("contentType"))
    }

    private fun comment(c: JSONObject) = obj("id" to c.opt("id"), "at" to c.opt("created_at"), "by" to c.opt("ud_nicheng_8c3840"),
        "content" to c.opt("ud_pinglunneirong_d9c5df"), "taskId" to c.opt("task_id"))

    /** Stores the bytes on the stand-in's file host and records them as a deliverable. */
    fun addDeliverable(fileName: String, bytes: ByteArray, pid: Any?, taskId: Any?, kind: String): JSONObject {
        val key = "cdn.example/uploads/${randomCode(8, "abcdefghijklmnopqrstuvwxyz0123456789")}/${enc(fileName).replace("+", "%20")}"
        store.blobs[key] = bytes
        val f = store.insert("file", obj("url" to "https://$key", "name" to fileName, "sizeBytes" to bytes.size, "md5" to md5b64(bytes),
            "suffix" to fileName.substringAfterLast('.', ""), "contentType" to mimeOf(fileName)))
        return store.insert("deliverable", obj("name" to fileName, "kind" to kind, "status" to "已提交", "ud_suoshurenwu_id" to taskId,
            "ud_suoshu_xiangmu_id" to pid, "file_id" to f.opt("id")))
    }

    private fun bootstrap(me: JSONObject, p: JSONObject, role: String): Res {
        val pid = p.opt("id")
        val team = role == "team"
        val stages = store.find("xiangmujindu", "xiangmu_id" to pid).sortedBy { it.optInt("ud_shunxu_e01571") }.map { s ->
            val node = store.byId("xiangmujiedian", s.opt("jiedian_id"))
            obj("id" to s.opt("id"), "name" to node?.opt("ud_jiedianmingcheng_fe6cc5"), "state" to s.opt("ud_jiedianjinduzhuangtai_41337b"),
                "needConfirm" to (node?.opt("ud_shifouxuyaoqueren_8b671e") == true), "confirmed" to (s.opt("ud_shifouqueren_b11c16") == true),
                "desc" to node?.opt("ud_jiedianshuoming_dd1d39"), "detail" to s.opt("ud_xiangqing_279c0f"),
                "fileUrl" to s.optJSONObject("ud_fujian_0be262")?.opt("url"), "fileName" to s.optJSONObject("ud_fujian_0be262")?.opt("name"),
                "imageUrl" to s.optJSONObject("ud_tupian_60d98e")?.opt("url"), "at" to s.opt("created_at"), "order" to s.opt("ud_shunxu_e01571"))
        }
        val comments = store.find("pinglun", "xiangmu_id" to pid).sortedByDescending { it.optLong("id") }
        val files = store.find("deliverable", "ud_suoshu_xiangmu_id" to pid).sortedByDescending { it.optLong("id") }
        val tasks = store.find(TASK, "ud_xiangmuliebiao_xiangmuliebiao_963993" to pid).sortedBy { it.optLong("id") }
        val taskJson = tasks.map { t ->
            val attach = files.firstOrNull { same(it.opt("ud_suoshurenwu_id"), t.opt("id")) }?.let { file(it) }
            obj("id" to t.opt("id"), "name" to t.opt("ud_mingcheng_83557b"), "detail" to t.opt("ud_xiangqing_7e3acb"), "status" to t.opt("ud_wanchengzhuangtai_079053"),
                "due" to t.opt("ud_wanchengriqi_c63c29"), "start" to t.opt("start_date"), "realStart" to t.opt("real_start"), "realEnd" to t.opt("real_end"),
                "hours" to t.opt("ud_gongshi_42c2b5"), "realHours" to t.opt("real_hours"), "priority" to t.opt("priority"),
                "tags" to str(t, "ud_biaoqian_4a20dd").split(Regex("[,，、;；]")).map { it.trim() }.filter { it.isNotEmpty() },
                "category" to t.opt("ud_fenlei_d73979"), "assigneeId" to t.opt("ud_accountrenwuchengjieren_account_54b5c0"),
                "assigneeName" to name(t.opt("ud_accountrenwuchengjieren_account_54b5c0")), "ownerId" to t.opt("ud_account_account_834fe1"),
                "canEdit" to (team || same(t.opt("ud_account_account_834fe1"), me.opt("id"))), "stageId" to t.opt("stage_id"),
                "stageName" to store.byId("xiangmujindu", t.opt("stage_id"))?.let { s -> store.byId("xiangmujiedian", s.opt("jiedian_id"))?.opt("ud_jiedianmingcheng_fe6cc5") },
                "attach" to attach?.let { obj("url" to it.opt("url"), "name" to it.opt("name")) }, "createdAt" to t.opt("created_at"), "updatedAt" to t.opt("updated_at"),
                "comments" to comments.filter { same(it.opt("task_id"), t.opt("id")) }.map { comment(it) })
        }
        val activity = (tasks.map { obj("at" to it.opt("created_at"), "by" to name(it.opt("ud_account_account_834fe1")), "text" to "创建任务「${str(it, "ud_mingcheng_83557b")}」", "kind" to "task") } +
            comments.map { obj("at" to it.opt("created_at"), "by" to it.opt("ud_nicheng_8c3840"), "text" to "评论：" + str(it, "ud_pinglunneirong_d9c5df").take(40), "kind" to "comment") } +
            files.map { obj("at" to it.opt("created_at"), "by" to "", "text" to "上传文件「${str(it, "name")}」", "kind" to "file") })
            .sortedByDescending { str(it, "at") }.take(30)
        val profile = store.byId(PROFILE, p.opt("xinyonghuxinxi_id"))
        return ok("me" to obj("accountId" to me.opt("id"), "name" to me.opt("username"), "role" to role, "isClient" to (role == "client"),
                "canCreateTask" to (role != "member"), "canUpload" to true, "canInvite" to (role != "member"), "canManageMembers" to team, "canEditTask" to team),
            "inviteCode" to if (role == "member") "" else str(p, "ud_xiangmumima_080a72"),
            "project" to obj("id" to pid, "name" to p.opt("ud_xiangmumingcheng_b42245"), "status" to p.opt("ud_xiangmuzhuangtai_bf3b1c"),
                "category" to p.opt("ud_xiangmufenlei_ac10a7"), "type" to p.opt("ud_biaoqian_b9f05f"), "priority" to p.opt("ud_youxianji_2edca4"),
                "progress" to p.opt("ud_xiangmujindu_5e9801"), "start" to p.opt("ud_xiangmukaishiriqi_21f478"), "due" to p.opt("ud_jiezhiriqi_af8d78"),
                "done" to p.opt("ud_wanchengriqi_2c8d95"), "client" to profile?.opt("ud_gongsimingcheng_83f069"),
                "product" to store.byId("chanpin", p.opt("chanpin_id"))?.opt("chanpinmingcheng"), "note" to p.opt("ud_xiangmubeizhu_72fd95"),
                "stage" to stages.firstOrNull { s -> str(s, "state").let { "已完成" !in it && "已确认" !in it } }?.opt("name")),
            "stages" to stages, "tasks" to taskJson,
            "members" to store.find(MEMBER, MEMBER_PROJECT to pid).map { m ->
                val role2 = str(m, "role").ifBlank { "client" }
                obj("id" to m.opt("id"), "accountId" to m.opt("account_id"), "name" to name(m.opt("account_id")), "phone" to m.opt("ud_shoujihao_7cd753"),
                    "role" to role2, "roleLabel" to (mapOf("team" to "我方", "client" to "客户")[role2] ?: "成员"), "isMe" to same(m.opt("account_id"), me.opt("id")))
            },
            "files" to files.map { file(it) }, "comments" to comments.map { comment(it) }, "activity" to activity)
    }

    /**
     * Sliced upload of a task attachment (data/SliceUploader): POST https://ai-api.nortafen.example/upload
     * ?schema&table&field&targetType&targetId&projectInfoUid&uploadId&index&count, each slice in the multipart
     * part "file". Slices arrive in order; the last one stores the file as a deliverable of the task and
     * answers {ok, uploaded:1, id, fileId, url, size}; a refused target answers {uploaded:0, warning}.
     */
    fun slice(r: Req): Res {
        r.login()
        val q = r.query
        fun warn(w: String) = jsonRes(obj("ok" to false, "uploaded" to 0, "warning" to w))
        val (partName, bytes) = filePart(r)
        val id = q["uploadId"] ?: randomCode(12)
        val index = q["index"]?.toIntOrNull() ?: 0
        val total = q["count"]?.toIntOrNull() ?: 1
        val key = "slices/$id"
        val have = store.blobs[key] ?: ByteArray(0)
        if (index != (store.find("slice_upload", "upload_id" to id).firstOrNull()?.optInt("received") ?: 0)) return warn("分片顺序不对")
        store.blobs[key] = have + bytes
        (store.find("slice_upload", "upload_id" to id).firstOrNull() ?: store.insert("slice_upload", obj("upload_id" to id, "received" to 0)))
            .put("received", index + 1)
        if (index + 1 < total) return ok("uploaded" to 0, "received" to index + 1, "count" to total)
        val all = store.blobs.remove(key)!!
        store.rows("slice_upload").removeAll { it.optString("upload_id") == id }
        if (q["table"] != "deliverable-fk" || q["targetType"] != "ud_suoshudteshurenwu") return warn("不支持的上传目标 ${q["table"]}/${q["targetType"]}")
        val t = store.byId(TASK, q["targetId"]) ?: return warn("任务 ${q["targetId"]} 不存在")
        val d = addDeliverable(partName ?: "附件", all, q["projectInfoUid"]?.toLongOrNull() ?: t.opt("ud_xiangmuliebiao_xiangmuliebiao_963993"), t.opt("id"), "附件")
        val f = store.byId("file", d.opt("file_id"))!!
        return ok("uploaded" to 1, "id" to d.opt("id"), "fileId" to f.opt("id"), "url" to f.opt("url"), "size" to all.size)
    }

    /** The part named "file" of a multipart body (its filename and bytes), or the whole body. */
    private fun filePart(r: Req): Pair<String?, ByteArray> {
        val boundary = r.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null to r.body
        val latin = String(r.body, Charsets.ISO_8859_1)
        for (part in latin.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            if (!Regex("[; ]name=\"file\"").containsMatchIn(head)) continue
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            return name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        throw Fail("multipart body has no part named \"file\"")
    }
}
