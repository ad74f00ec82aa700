package com.nortafen.app.data

import com.nortafen.app.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.postJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 云终端 API 门面：鉴权校验 + 工作台聚合 + 需求列表/统计。
 */
object NortafenApi {

    /** 我提交的、关联了解决方案的需求列表。 */
    suspend fun fetchMySolutionDemands(limit: Int = 50): List<MySolutionDemand> {
        // Without an account this returns an empty list rather than throwing, unlike
        // fetchWorkspace.
        val aid = Session.accountId() ?: return emptyList()
        val root = Gql.call(
            """query(${"$"}aid: bigint!, ${"$"}lim: Int!) {
            rows: xuqiu(where: { _and: [
                { account_account: { _eq: ${"$"}aid } },
                { _or: [
                    { ud_wangyebanjiejuefangan_3facfa: { _is_null: false } },
                    { ud_jiejuefangan_09ed7e: { _is_null: false } } ] }
            ] }, order_by: { id: desc }, limit: ${"$"}lim) {
                id xuqiumingcheng demand_status_code } }""",
            mapOf("aid" to aid, "lim" to limit),
        ) as JSONObject
        val out = ArrayList<MySolutionDemand>()
        root.optJSONArray("rows")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                val id = Json.long(r, "id")
                // Rows whose id is not positive are dropped.
                if (id > 0) out.add(
                    MySolutionDemand(id, Json.str(r, "xuqiumingcheng"), Json.str(r, "demand_status_code"))
                )
            }
        }
        return out
    }

    /** 为需求创建解决方案分享链接；未登录、失败或无链接时返回 null。 */
    suspend fun createSolutionShareLink(id: Long): String? {
        val token = Session.token() ?: return null
        // A blank token is treated like no login, and no request is sent.
        if (token.isBlank()) return null
        return try {
            val resp = Http.postJson(
                "https://www.service.example/api/solution/share/create",
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer $token",
                ),
                body = JSONObject().put("id", id).toString(),
            )
            // Non-success status, a missing or blank url, and parse failures all give null.
            if (!resp.isSuccessful) null else JSONObject(resp.body).optString("url").ifBlank { null }
        } catch (e: Exception) { null }
    }

    /** 工作台 + 需求总数。 */
    suspend fun fetchWorkspace(): Workspace {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // 账号默认档案 id；为空时按账号关联查档案
        val defId = accountDefaultProfileId(aid)
        // A known default profile id is written straight into the filter; otherwise the profile is
        // found through the account relation. Only the first match is used.
        val q = """query(${'$'}aid: bigint!) {
            profiles: ud_xinyonghuxinxi_814112(where: ${if (defId != null) "{ id: { _eq: $defId } }" else "{ ud_account_1285c0: { id: { _eq: ${'$'}aid } } }"}, limit: 1) {
                
        id ud_yonghuming_2389e0 ud_youxiang_04e763 ud_shoujihao_b9d0bd ud_gongsimingcheng_83f069
        ud_shuihao_76507e ud_jifen_c11842 ud_zhanghuyue_58efe0 ud_shimingrenzhengzhuangtai_94f5a9
        ud_jiaose_100c81 ud_shenqingrenleixing_d35677
    
                biz: ud_yewuguanli_2963df(order_by: { id: desc }, limit: 100) {
                    id created_at ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_yewujine_7bc862
                    ud_kaitongriqi_85f777 ud_daoqiriqi_4981d3 ud_qianduandizhi_eac306 ud_biaoqian_7438d8
                    ud_chanpinguanli_chanpinguanli_d635a2
                }
                projects: ud_xiangmuliebiao_310cbe(order_by: { id: desc }, limit: 100) {
                    id created_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c ud_xiangmujindu_5e9801
                    ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78 ud_xiangmuxiangqingdizhi_923b7d
                    ud_biaoqian_b9f05f
                }
                contracts: ud_hetongguanli_fcb3cd(order_by: { id: desc }, limit: 30) {
                    id created_at ud_jiafangxingming_166323 ud_dingdanheji_e91816 ud_shifujine_68bcf5
                    ud_qianshuzhuangtai_0a4289 ud_qianshuriqi_cfb541 ud_daoqiriqi_f998f1
                }
                certs: ud_qiyezizhi_6928e1(order_by: { id: desc }, limit: 100) {
                    id created_at ud_zizhimingcheng_bd1c9c ud_zhengshubianhao_3927e8 ud_fenlei_583844
                    ud_fazhengriqi_644810 ud_daoqiriqi_60cf69 ud_yulantu_89968e ud_zhengshuzhuangtai_59914a
                    ud_fazhengjiguan_910868 ud_fujianlianjie_02febb abnormal_types abnormal_note
                    status_merged_code qual_type_code current_stage_code next_renewal_date renewal_status
                    cert_no_norm tm_class_no ud_zhuanlileixing_4b7c21 ud_shenqingri_9e3f08
                    ud_shujulaiyuan_2a6d54 ud_tongbushijian_c83b7a
                    ud_fujian_c610b4 { url name sizeBytes }
                    ud_zizhifujian_7693a2 { id ud_mingcheng_e026ef ud_fujianlianjie_c48388
                                           ud_leixing_cc801b doc_type_code doc_stage_code doc_date
                                           issuer_party version_no
                                           ud_fujian_0719c7 { url } }
                }
            }
            demands: xuqiu_aggregate(where: { account_account: { _eq: ${'$'}aid } }) { aggregate { count } }
        }"""
        // Nested lists are capped at 100 items each, except contracts at 30, newest first.
        val root = Gql.call(q, mapOf("aid" to aid)) as JSONObject
        // 在 Default 调度器上解析响应
        return withContext(Dispatchers.Default) { fetchWorkspaceBlock(root) }
    }

    private fun fetchWorkspaceBlock(root: JSONObject): Workspace {
        // With no profile, a default UserProfile and empty lists are returned, but demandsTotal is
        // still read from the root.
        val prof = root.optJSONArray("profiles")?.let { a ->
            if (a.length() > 0) a.optJSONObject(0) else null
        }
        val profile = if (prof != null) Wz.parseProfile(prof) else UserProfile()
        // Null array entries are skipped, so list sizes can be smaller than the server array.
        val biz = ArrayList<BizItem>(); prof?.optJSONArray("biz")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { biz.add(Wz.parseBiz(it)) }
        }
        val projects = ArrayList<ProjectItem>(); prof?.optJSONArray("projects")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { projects.add(Wz.parseProject(it)) }
        }
        val contracts = ArrayList<ContractItem>(); prof?.optJSONArray("contracts")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { contracts.add(Wz.parseContract(it)) }
        }
        val certs = ArrayList<CertItem>(); prof?.optJSONArray("certs")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { certs.add(Wz.parseCert(it)) }
        }
        return Workspace(
            profile = profile,
            biz = biz,
            projects = projects,
            contracts = contracts,
            certs = certs,
            demandsTotal = Json.int(root.optJSONObject("demands")?.optJSONObject("aggregate"), "count", 0),
        )
    }

    /** 需求分页 + 全部/各状态计数（一次往返） */
    suspend fun fetchDemands(limit: Int = 6, offset: Int = 0, statusCode: String? = null): DemandPage {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // 排除来源标签为「APP建议」的需求
        val exclAppSuggest = """{ _or: [
                 { ud_laiyuanbiaoqian_3e694b: { _neq: "APP建议" } },
                 { ud_laiyuanbiaoqian_3e694b: { _is_null: true } }
             ] }"""
        // A null or blank statusCode means no status filter, not a filter on an empty code.
        val where = if (!statusCode.isNullOrBlank())
            """{ _and: [
                         { account_account: { _eq: ${'$'}aid } },
                         $exclAppSuggest,
                         { demand_status_code: { _eq: $statusCode } }
                     ] }"""
        else """{ _and: [
                         { account_account: { _eq: ${'$'}aid } },
                         $exclAppSuggest
                     ] }"""
        val statusAggs = DemandStatus.filterCodes.joinToString("\n") { (_, code) ->
            "c_$code: xuqiu_aggregate(where: { _and: [\n                         { account_account: { _eq: ${'$'}aid } },\n                         $exclAppSuggest,\n                         { demand_status_code: { _eq: $code } }\n                     ] }) { aggregate { count } }"
        }
        // agg shares the rows filter, so it counts every match across pages; all drops only the
        // status filter, so it stays the same whichever status tab is chosen.
        val q = """query(${'$'}aid: bigint!, ${'$'}limit: Int!, ${'$'}offset: Int!) {
             rows: xuqiu(where: $where, order_by: { id: desc },
                         limit: ${'$'}limit, offset: ${'$'}offset) {
                 id created_at xuqiumingcheng xuqiumiaoshu yushangxianshijian
                 ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code
             }
             agg: xuqiu_aggregate(where: $where) { aggregate { count } }
             all: xuqiu_aggregate(where: { _and: [
                         { account_account: { _eq: ${'$'}aid } },
                         $exclAppSuggest
                     ] }) { aggregate { count } }
             $statusAggs
         }"""
        // Offset paging. For example, limit 6 and offset 12 returns the third page.
        val root = Gql.call(q, mapOf("aid" to aid, "limit" to limit, "offset" to offset)) as JSONObject
        val demands = ArrayList<Demand>()
        root.optJSONArray("rows")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { demands.add(Demand.from(it)) }
        }
        // If the aggregate is missing, the total falls back to the rows on this page, and allTotal
        // falls back to total; per-status counts default to 0.
        val total = Json.int(root.optJSONObject("agg")?.optJSONObject("aggregate"), "count", demands.size)
        val allTotal = Json.int(root.optJSONObject("all")?.optJSONObject("aggregate"), "count", total)
        val counts = DemandStatus.filterCodes.associate { (_, code) ->
            code to Json.int(root.optJSONObject("c_$code")?.optJSONObject("aggregate"), "count", 0)
        }
        return DemandPage(demands, total, allTotal, counts)
    }

}
