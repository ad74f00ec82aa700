package com.nortafen.app.data

import com.nortafen.app.json.JSONArray

object NortafenApi {
    /** 实名认证状态。 */
    suspend fun fetchRealnameStatus(): Boolean {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val profileId = accountDefaultProfileId(aid)
        val q: String
        val vars: Map<String, Any>
        // When a default profile id exists, the query filters on it directly and needs no
        // variables. Otherwise it matches the profile through the account relation.
        if (profileId != null) {
            q = """query {
                p: ud_xinyonghuxinxi_814112(where: { id: { _eq: $profileId } }, limit: 1) {
                    id ud_shimingrenzhengzhuangtai_94f5a9
                }
            }"""
            vars = emptyMap()
        } else {
            q = """query(${'$'}aid: bigint!) {
                p: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: ${'$'}aid } } }, limit: 1) {
                    id ud_shimingrenzhengzhuangtai_94f5a9
                }
            }"""
            vars = mapOf("aid" to aid)
        }
        val data = Gql.call(q, vars, requireAuth = true)
        val arr = data.optJSONArray("p")
        // If no profile row is found, the result is false.
        val p = arr?.optJSONObject(0) ?: return false
        return p.optBoolean("ud_shimingrenzhengzhuangtai_94f5a9", false)
    }

    // ── hasDefaultProfile ────────────────────────────────────────────────────
    suspend fun hasDefaultProfile(): Boolean {
        // When nobody is logged in, this returns false instead of throwing like the other calls.
        val aid = Session.accountId() ?: return false
        return accountDefaultProfileId(aid) != null
    }

    // ── 待办：我的任务 ──────────────────────────────────────────────────────────
    /**
     * 分页拉取指定项目范围内的任务。
     * projectIds 为空列表直接返回空。
     * statuses 为 null/空列表不过滤；否则用 _in 匹配 ud_wanchengzhuangtai_079053 字段。
     * order_by: ud_wanchengriqi_c63c29 升序（null 飞到末尾） + id 降序。
     */
    suspend fun fetchMyTasks(
        projectIds: List<Long>,
        statuses: List<String>? = null,
        keyword: String = "",
        offset: Int = 0,
        limit: Int = 20
    ): TaskPage {
        Session.accountId() ?: throw AuthException("请先登录")
        if (projectIds.isEmpty()) return TaskPage(emptyList(), 0)

        val kw = keyword.trim()
        val hasKw = kw.isNotBlank()
        // The ids are Long values, so the joined literal is only digits, minus signs and ", ".
        val projectIdsLiteral = projectIds.joinToString(", ")

        // Backslashes are escaped before quotes. Reversing the order would double the backslash
        // added in front of each quote. For example, a"b becomes "a\"b".
        val statusClause = if (!statuses.isNullOrEmpty()) {
            // 状态值直接拼入查询，需转义为 GraphQL 字符串字面量
            val sl = statuses.joinToString(", ") {
                "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            }
            "{ ud_wanchengzhuangtai_079053: { _in: [$sl] } },"
        } else ""
        val kwClause = if (hasKw)
            "{ _or: [ { ud_mingcheng_83557b: { _ilike: \$kw } }, { ud_xiangqing_7e3acb: { _ilike: \$kw } } ] },"
        else ""

        // The same filter feeds both the page and the aggregate, so total counts every match
        // regardless of limit and offset. GraphQL treats commas as whitespace, so empty clauses
        // still leave a valid list.
        val whereExpr = """{
            _and: [
                $statusClause
                $kwClause
                { ud_xiangmuliebiao_xiangmuliebiao_963993: { _in: [$projectIdsLiteral] } }
            ]
        }"""
        // $kw is declared only when the keyword clause uses it, because GraphQL rejects a declared
        // variable that the operation never uses.
        val varsDecl = if (hasKw) "\$limit: Int!, \$offset: Int!, \$kw: String" else "\$limit: Int!, \$offset: Int!"
        val query = """query($varsDecl) {
            rows: ud_renwu_098451(
                where: $whereExpr,
                order_by: [{ ud_wanchengriqi_c63c29: asc_nulls_last }, { id: desc }],
                limit: ${'$'}limit,
                offset: ${'$'}offset
            ) {
                id ud_mingcheng_83557b ud_wanchengzhuangtai_079053 ud_fenlei_d73979
                ud_wanchengriqi_c63c29 created_at
                xiangmu: ud_xiangmuliebiao_2391dc { id ud_xiangmumingcheng_b42245 }
            }
            total: ud_renwu_098451_aggregate(where: $whereExpr) { aggregate { count } }
        }"""
        val varsPayload = mutableMapOf<String, Any>("limit" to limit, "offset" to offset)
        // Wrapping in % turns _ilike into a case-insensitive substring match. For example, abc
        // becomes %abc%.
        if (hasKw) varsPayload["kw"] = "%$kw%"

        val data = Gql.call(query, varsPayload, requireAuth = true)
        val rows = data.optJSONArray("rows") ?: JSONArray()
        val tasks = ArrayList<TaskItem>()
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            val xm = r.optJSONObject("xiangmu")
            tasks.add(
                TaskItem(
                    Json.long(r, "id"),
                    Json.str(r, "ud_mingcheng_83557b"),
                    Json.str(r, "ud_wanchengzhuangtai_079053"),
                    Json.str(r, "ud_fenlei_d73979"),
                    xm?.let { Json.long(it, "id") } ?: 0L,
                    xm?.let { Json.str(it, "ud_xiangmumingcheng_b42245") } ?: "",
                    Json.strOrNull(r, "ud_wanchengriqi_c63c29"),
                    Json.strOrNull(r, "created_at")
                )
            )
        }
        val totalObj = data.optJSONObject("total")?.optJSONObject("aggregate")
        // If the aggregate is absent, the total falls back to the size of this page.
        val total = Json.int(totalObj, "count", tasks.size)
        return TaskPage(tasks, total)
    }

    // ── 项目成员（ud_yonghu002dxiangmu_4d7a08）───────────────────────────────────
    suspend fun fetchProjectMembers(projectId: Long): List<ProjectMember> {
        Session.accountId() ?: throw AuthException("请先登录")
        val query = """query(${'$'}id: bigint!) {
            rows: ud_yonghu002dxiangmu_4d7a08(
                where: { ud_xiangmu_xiangmuliebiao_1c0b83: { _eq: ${'$'}id } },
                order_by: { id: asc },
                limit: 100
            ) {
                id created_at ud_shoujihao_7cd753
                account { id username }
            }
        }"""
        val data = Gql.call(query, mapOf("id" to projectId), requireAuth = true)
        // At most 100 members are returned, ordered by id.
        val rows = data.optJSONArray("rows") ?: return emptyList()
        return (0 until rows.length()).mapNotNull { idx ->
            rows.optJSONObject(idx)?.let { it -> ProjectMember.from(it) }
        }
    }

    // ── Tab 角标计数：待付款订单 / 即将到期主体 / 需求数 ──────────────────────────
    /**
     * Tab 角标计数：
     *   • 待付款订单数
     *   • 30 天内到期的主体数
     *   • 需求数
     * 订单与工作区分别请求，任一失败时对应计数降级为 0。
     */
    suspend fun fetchTodoCounts(): TodoCounts {
        val (_, payTotal) = try {
            fetchOrders("待付款", page = 1)
        } catch (_: Throwable) { 0 to 0 }

        val ws = try { WorkspaceCache.get(false) } catch (_: Throwable) { null }
        val expiringCount = ws?.businesses?.count { b ->
            val d = b.daysToExpire
            // The range is inclusive of day 0 and day 30. Expired entries with negative days and
            // entries with unknown expiry are not counted.
            d != null && d in 0..30
        } ?: 0

        return TodoCounts(
            (payTotal as Number).toInt(),
            expiringCount,
            ws?.demandsCount ?: 0
        )
    }

    private fun JSONArray?.toProducts(): List<Product> {
        val out = ArrayList<Product>()
        // A null array yields an empty list, and entries that are not objects are skipped.
        if (this == null) return out
        for (i in 0 until this.length()) {
            val o = this.optJSONObject(i) ?: continue
            out.add(Product.from(o))
        }
        return out
    }
}
