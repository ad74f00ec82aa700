package com.nortafen.app.data

import com.nortafen.app.json.JSONObject
import com.nortafen.app.platform.isoDatePlusDays
import com.nortafen.app.platform.nowIsoInstant

/**
 * GraphQL calls for cases, solutions, demands and project tasks.
 */
object NortafenApi {

    // ─── 案例列表（推荐优先，分页）─────────
    suspend fun fetchCaseList(limit: Int, offset: Int): List<CaseHit> {
        // 仅取 appid 为空的案例；首页推荐(desc_nulls_last)优先，其次按 id 倒序
        val q = """query(${'$'}l: Int!, ${'$'}o: Int!) {
            rows: kehuanli(where: { appid: { _is_null: true } },
                order_by: [{ ud_shouyetuijian_40ce6a: desc_nulls_last }, { id: desc }],
                limit: ${'$'}l, offset: ${'$'}o) {
                id anlimingcheng anlijiajie anlipeitu { url } ud_biaoqian_e8026a ud_diqu_db9ed4
            }
        }"""
        // The cast throws if the call returns anything other than a JSON object.
        val root = Gql.call(q, mapOf("l" to limit, "o" to offset), attachAuth = false) as JSONObject
        return root.optJSONArray("rows").toCases()
    }

    // ─── 解决方案列表（仅推荐）───────────────────────
    suspend fun fetchSolutionList(): List<SolutionHit> {
        // There is no limit or offset, so every recommended solution is returned in one call.
        val q = """query {
            rows: jiejuefangan(where: { recommend: { _eq: true } }, order_by: { id: desc }) {
                id fanganmingcheng fanganjianjie biaoqian fanganpeitu { url } fenlei { hangyemingcheng }
            }
        }"""
        val root = Gql.call(q, emptyMap(), attachAuth = false) as JSONObject
        return root.optJSONArray("rows").toSolutions()
    }

    // ─── 提交需求（必带市场展示 ud_shichangzhanshi_4609ab:true，登录则挂 account_account）──
    suspend fun createDemand(
        name: String, category: String, desc: String, person: String, phone: String,
        budget: String? = null, whenText: String? = null
    ): Long {
        val obj = JSONObject()
            .put("xuqiumingcheng", name)
            .put("xuqiumiaoshu", desc)
            .put("ud_xuqiufenleibiaoqian_ba9f04", category)   // 分类
            .put("lianxiren", person)
            .put("dianhua", phone)
            .put("demand_status_code", "NEW")                 // 新建
            .put("ud_laiyuanbiaoqian_3e694b", "众包市场")
            .put("ud_shichangzhanshi_4609ab", true)           // 市场展示
            .put("status_updated_at", nowIsoInstant())
        // Blank optional values are left out of the payload instead of being sent as empty
        // strings.
        if (!budget.isNullOrBlank()) obj.put("ud_yusuanjine_3a6d25", budget)
        if (!whenText.isNullOrBlank()) obj.put("yushangxianshijian", whenText)
        // When the category has no known code, only the free-text category is stored.
        DemandCategory.codeOf(category)?.let { obj.put("demand_category_code", it) }  // 英文id
        Session.accountId()?.let { obj.put("account_account", it) }   // 挂账号
        val q = "mutation(\$obj: xuqiu_insert_input!) { insert_xuqiu_one(object: \$obj) { id } }"
        // Anonymous submission is allowed. The auth header is attached only when logged in,
        // matching the account link above.
        val root = Gql.call(q, mapOf("obj" to obj), attachAuth = Session.isLoggedIn()) as JSONObject
        return Json.long(root.optJSONObject("insert_xuqiu_one"), "id")
    }

    // ─── 项目侧新建任务 ──────
    @Throws(AuthException::class)
    suspend fun createProjectTask(
        projectId: Long,
        name: String,
        detail: String = "",
        category: String = "任务",
        dueInDays: Int = 7,
        needConfirm: Boolean = false
    ): Long {
        // The caller's account is recorded as the task's owner, so login is required.
        val me = Session.accountId() ?: throw AuthException("请先登录")
        // The due time is pinned to 18:00 at UTC+08:00 on the date dueInDays from today. With the
        // default of 7, it lands a week out at that hour. This assumes isoDatePlusDays yields a
        // bare date with no time part.
        val due = isoDatePlusDays(dueInDays) + "T18:00:00+08:00"
        // A blank detail falls back to the task name, so the detail field is never sent empty.
        val obj = JSONObject()
            .put("ud_mingcheng_83557b", name)
            .put("ud_xiangqing_7e3acb", detail.ifBlank { name })
            .put("ud_fenlei_d73979", category)
            // 需确认时在 ud_biaoqian_4a20dd 标签中带上确认标记
            .put("ud_biaoqian_4a20dd", TaskConfirm.tagsWith(category, needConfirm))
            .put("ud_wanchengzhuangtai_079053", "待开始")
            .put("ud_wanchengriqi_c63c29", due)
            .put("ud_xiangmuliebiao_xiangmuliebiao_963993", projectId)
            .put("ud_account_account_834fe1", me)
        val q = """mutation(${'$'}obj: ud_renwu_098451_insert_input!) {
            insert_ud_renwu_098451_one(object: ${'$'}obj) { id ud_mingcheng_83557b }
        }"""
        val root = Gql.call(q, mapOf("obj" to obj), attachAuth = true) as JSONObject
        return Json.long(root.optJSONObject("insert_ud_renwu_098451_one"), "id")
    }

    @Throws(AuthException::class)
    suspend fun updateProjectTaskStatus(taskId: Long, done: Boolean): Boolean {
        // The account id is only used as a login gate here. AuthException is thrown before any
        // request is sent.
        Session.accountId() ?: throw AuthException("请先登录")
        val obj = JSONObject().put("ud_wanchengzhuangtai_079053", if (done) "已完成" else "待开始")
        val q = """mutation(${'$'}id: bigint!, ${'$'}set: ud_renwu_098451_set_input!) {
            update_ud_renwu_098451(where: { id: { _eq: ${'$'}id } }, _set: ${'$'}set) { affected_rows }
        }"""
        val root = Gql.call(q, mapOf("id" to taskId, "set" to obj), attachAuth = true) as JSONObject
        // This is false when no row matched the id, and also when the response lacks the update
        // object. A missing task is not treated as an error.
        return Json.int(root.optJSONObject("update_ud_renwu_098451"), "affected_rows", 0) > 0
    }

    // ─── 子任务详情（全字段；需确认 = ud_quren_gongshi）───
    @Throws(AuthException::class)
    suspend fun fetchTaskFull(taskId: Long): TaskFull? {
        Session.accountId() ?: throw AuthException("请先登录")
        val q = """query(${'$'}id: bigint!) {
            rows: ud_renwu_098451(where: { id: { _eq: ${'$'}id } }, limit: 1) {
                id ud_mingcheng_83557b ud_xiangqing_7e3acb ud_wanchengzhuangtai_079053
                ud_wanchengjieguo_3ea527 ud_gongshi_42c2b5 ud_feiyong_9c920b
                ud_fenlei_d73979 ud_biaoqian_4a20dd ud_wanchengriqi_c63c29 ud_quren_gongshi
                created_at start_date ud_account_account_834fe1 ud_accountrenwuchengjieren_account_54b5c0
                xiangmu: ud_xiangmuliebiao_2391dc { id ud_xiangmumingcheng_b42245 }
            }
        }"""
        val root = Gql.call(q, mapOf("id" to taskId), attachAuth = true) as JSONObject
        // Returns null when no task has this id. limit 1 means at most one row is read.
        val row = root.optJSONArray("rows")?.takeIf { it.length() > 0 }?.getJSONObject(0) ?: return null
        // With no linked project, the project id becomes 0L and the name becomes an empty string.
        // Both account ids become null when the JSON value is null, rather than 0.
        val proj = row.optJSONObject("xiangmu")
        return TaskFull(
            Json.long(row, "id"),
            Json.str(row, "ud_mingcheng_83557b"),
            Json.str(row, "ud_xiangqing_7e3acb"),
            Json.str(row, "ud_wanchengzhuangtai_079053"),
            Json.str(row, "ud_fenlei_d73979"),
            Json.str(row, "ud_biaoqian_4a20dd"),
            Json.str(row, "ud_wanchengjieguo_3ea527"),
            Json.dblOrNull(row, "ud_gongshi_42c2b5"),
            Json.dblOrNull(row, "ud_feiyong_9c920b"),
            Json.strOrNull(row, "start_date"),
            Json.strOrNull(row, "ud_wanchengriqi_c63c29"),
            Json.strOrNull(row, "created_at"),
            if (proj != null) Json.long(proj, "id") else 0L,
            proj?.let { Json.str(it, "ud_xiangmumingcheng_b42245") } ?: "",
            if (row.isNull("ud_account_account_834fe1")) null
                else Json.long(row, "ud_account_account_834fe1"),
            if (row.isNull("ud_accountrenwuchengjieren_account_54b5c0")) null
                else Json.long(row, "ud_accountrenwuchengjieren_account_54b5c0"),
            row.optBoolean("ud_quren_gongshi", false)
        )
    }

    // 需确认子任务审核完成：ud_quren_gongshi=true + 状态→已完成
    @Throws(AuthException::class)
    suspend fun confirmTask(taskId: Long): Boolean {
        Session.accountId() ?: throw AuthException("请先登录")
        // Both fields go in one _set, so the confirm flag and the 已完成 status change together in a
        // single mutation.
        val obj = JSONObject().put("ud_quren_gongshi", true).put("ud_wanchengzhuangtai_079053", "已完成")
        val q = """mutation(${'$'}id: bigint!, ${'$'}set: ud_renwu_098451_set_input!) {
            update_ud_renwu_098451(where: { id: { _eq: ${'$'}id } }, _set: ${'$'}set) { affected_rows }
        }"""
        val root = Gql.call(q, mapOf("id" to taskId, "set" to obj), attachAuth = true) as JSONObject
        return Json.int(root.optJSONObject("update_ud_renwu_098451"), "affected_rows", 0) > 0
    }

}
