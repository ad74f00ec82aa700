package com.nortafen.app.data

import com.nortafen.app.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NortafenApi {

    /**
     * One round trip fetches the project row and up to three profile rows for the signed-in
     * account. The nested lists have fixed orders: jd and tasks oldest id first, vers newest
     * first, and comments only the 20 newest.
     */
    private const val PROJECT_DETAIL_Q =
        "query(\$id: bigint!, \$aid: bigint!) {\n" +
        "            p: ud_xiangmuliebiao_8fc9ab(where: { id: { _eq: \$id } }, limit: 1) {\n" +
        "                id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c\n" +
        "                ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78\n" +
        "                ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f ud_youxianji_2edca4\n" +
        "                ud_xiangmubeizhu_72fd95 ud_xiangmuwendang_07bf43 ud_guanlianwendang_df122d\n" +
        "                ud_xiangmumima_080a72\n" +
        "                ud_xiangmuxiangqingdizhi_923b7d ud_jiaofuliebiao_b16df0 ud_jiaofudizhi_d7fa90\n" +
        "                ud_xiangmumoban_c603c3 ud_xiangmumobanxin_972522\n" +
        "                ud_xchanpin_f53999 { id chanpinmingcheng }\n" +
        "                ud_yewuguanli_d4aec2 { id ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_daoqiriqi_4981d3 }\n" +
        "                ud_dingdanliebiao_42d485 { id created_at ud_dingdanjine_6302b6 ud_shifujine_dacb6b\n" +
        "                    ud_dingdanzhuangtai_c8f20e ud_chanpinguanlix_2da7e1 { chanpinmingcheng } }\n" +
        "                ud_fuwushangdingdan_560b1d { id ud_kaishiriqi_149c52 ud_daoqiriqi_3aacb7\n" +
        "                    ud_dingdanjine_aefd87 ud_shijifukuanjine_8b2570 ud_fukuanzhuangtai_08b887 ud_beizhu_7639a3 }\n" +
        "                jd: xiangmujindu(order_by: { id: asc }) {\n" +
        "                    id created_at ud_jiedianjinduzhuangtai_41337b ud_shifouqueren_b11c16\n" +
        "                    ud_jindushuoming_504cb0 ud_wanchengzhuangtai_455f3b ud_xiangqing_279c0f\n" +
        "                    ud_fujian_0be262 { id url name } ud_tupian_60d98e { url }\n" +
        "                    ud_xiangmujiedian_f3cc6e { id ud_jiedianmingcheng_fe6cc5 ud_jiedianshunxu_ecdfec\n" +
        "                        ud_jiedianshuoming_dd1d39 ud_shifouxuyaoqueren_8b671e }\n" +
        "                }\n" +
        "                tasks: ud_renwu_72bce3(order_by: { id: asc }) {\n" +
        "                    id ud_mingcheng_83557b ud_wanchengzhuangtai_079053 ud_fenlei_d73979 ud_wanchengriqi_c63c29\n" +
        "                    ud_account_account_834fe1 ud_accountrenwuchengjieren_account_54b5c0\n" +
        "                    ud_biaoqian_4a20dd ud_quren_gongshi\n" +
        "                }\n" +
        "                vers: ud_banbenguanli_f1e303(order_by: { id: desc }) {\n" +
        "                    id created_at ud_banbenhao_73f775 ud_banbengengxin_49b932\n" +
        "                }\n" +
        "                comments: ud_pinglun_eb4fd6(order_by: { id: desc }, limit: 20) {\n" +
        "                    id created_at ud_pinglunneirong_d9c5df ud_nicheng_8c3840\n" +
        "                }\n" +
        "            }\n" +
        "            profiles: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: \$aid } } }, limit: 3) {\n" +
        "                id ud_gongsimingcheng_83f069\n" +
        "            }\n" +
        "        }"

    /**
     * Returns null when no project row matches id. A missing login throws AuthException before any
     * request is sent.
     */
    suspend fun fetchProjectDetail(id: Long): ProjectDetail? {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // The cast throws ClassCastException if Gql.call returns anything other than a JSONObject,
        // so callers see that as an error rather than a null.
        val resp = Gql.call(PROJECT_DETAIL_Q, mapOf("id" to id, "aid" to aid)) as JSONObject
        val arr = resp.optJSONArray("p") ?: return null
        if (arr.length() == 0) return null
        // Only the first profile is read. cn is null when profiles is absent or empty, and the
        // detail is still built.
        val cn = resp.optJSONArray("profiles")?.optJSONObject(0)?.let { Json.strOrNull(it, "ud_gongsimingcheng_83f069") }
        // 详情解析较重，放到后台线程
        return withContext(Dispatchers.Default) { ProjectDetail.from(arr.getJSONObject(0), cn) }
    }

    /**
     * Unlike the other fetchers, this one declares AuthException so Java callers must handle the
     * missing-login case.
     */
    @Throws(AuthException::class)
    suspend fun fetchBusinessDetail(id: Long): BusinessDetail? {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val q = "query(\$id: bigint!, \$aid: bigint!) {\n" +
            "             b: ud_yewuguanli_0ebcfa(where: { id: { _eq: \$id } }, limit: 1) {\n" +
            "                 id created_at updated_at ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_yewujine_7bc862\n" +
            "                 ud_kaitongriqi_85f777 ud_daoqiriqi_4981d3 ud_xufeiriqi_216144 ud_biaoqian_7438d8\n" +
            "                 ud_xiangmubianhao_11d4bb ud_beizhu_026c02 ud_qianduandizhi_eac306 ud_yewujieguo_30eda2\n" +
            "                 ud_tongzhicishu_de9f65\n" +
            "                 ud_chanpinguanli_350783 { id chanpinmingcheng chanpinjianjie ud_shifouxiajia_b9ce4d }\n" +
            "                 orders: ud_dingdanliebiao002ddingdan_2be924(order_by: { id: desc }) {\n" +
            "                     id created_at ud_dingdanjine_6302b6 ud_shifujine_dacb6b ud_dingdanzhuangtai_c8f20e\n" +
            "                 }\n" +
            "                 proj: ud_xiangmuliebiao_b3f9a5 {\n" +
            "                     id ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c ud_jiezhiriqi_af8d78\n" +
            "                 }\n" +
            "                 res: ud_ziyuanguanli_5b628c(order_by: { id: asc }) {\n" +
            "                     id ud_mingcheng_277852 ud_shuliang_59a0e2 ud_shiyongshuliang_eac32f\n" +
            "                     ud_shuoming_6df7a9 ud_jindu_960a7f\n" +
            "                 }\n" +
            "             }\n" +
            "             profiles: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: \$aid } } }, limit: 3) {\n" +
            "                 id ud_gongsimingcheng_83f069\n" +
            "             }\n" +
            "         }"
        // Both variables are bigint in the query, so id and aid are passed as Long values.
        val resp = Gql.call(q, mapOf("id" to id, "aid" to aid)) as JSONObject
        val arr = resp.optJSONArray("b") ?: return null
        if (arr.length() == 0) return null
        val cn = resp.optJSONArray("profiles")?.optJSONObject(0)?.let { Json.strOrNull(it, "ud_gongsimingcheng_83f069") }
        // Parsing runs on the caller's dispatcher, unlike fetchProjectDetail, which moves it to
        // Dispatchers.Default.
        return BusinessDetail.from(arr.getJSONObject(0), cn)
    }

    // 需求详情：主数据 + 最多 3 条同类相关需求；相关需求查询失败不影响主详情。
    suspend fun fetchDemandDetail(id: Long): DemandDetail? {
        // A failure of this main query propagates to the caller. Only the related-demand lookup
        // below is allowed to fail silently.
        val resp = Gql.call("query(\$id: bigint!) { p: xuqiu(where: { id: { _eq: \$id } }, limit: 1) { \n" +
                "         id created_at updated_at xuqiumingcheng xuqiumiaoshu yushangxianshijian\n" +
                "         ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code\n" +
                "         ud_laiyuanbiaoqian_3e694b account_account ud_shichangzhanshi_4609ab\n" +
                "         ud_tupianfujian_db52ec { url }\n" +
                "      } }", mapOf("id" to id)) as JSONObject
        val arr = resp.optJSONArray("p") ?: return null
        if (arr.length() == 0) return null
        val o = arr.getJSONObject(0)
        val tag = Json.str(o, "ud_xuqiufenleibiaoqian_ba9f04")
        // Stays empty when the lookup fails, returns nothing, or has no rows array, so
        // DemandDetail always gets a non-null list.
        val related = ArrayList<Demand>()
        try {
            // Related rows share this demand's tag, exclude the demand itself, and are capped at 3
            // by the lim variable, newest id first.
            val rows = Gql.call(
                "query(\$id: bigint!, \$tag: String!, \$lim: Int!) {\n" +
                "                    rows: xuqiu(where: { _and: [\n" +
                "                        { id: { _neq: \$id } },\n" +
                "                        { ud_xuqiufenleibiaoqian_ba9f04: { _eq: \$tag } },\n" +
                "                        { _or: [\n" +
                "                            { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                            { _and: [\n" +
                "                                { ud_shichangzhanshi_4609ab: { _is_null: true } },\n" +
                "                                { demand_status_code: { _in: [NEW, QUOTING, BIDDING, COMPLETED, PENDING_PAYMENT] } },\n" +
                "                                { _or: [ { ud_laiyuanbiaoqian_3e694b: { _neq: \"内部需求\" } },\n" +
                "                                         { ud_laiyuanbiaoqian_3e694b: { _is_null: true } } ] }\n" +
                "                            ] }\n" +
                "                        ] }\n" +
                "                    ] }, order_by: { id: desc }, limit: \$lim) { \n" +
                "         id created_at updated_at xuqiumingcheng xuqiumiaoshu yushangxianshijian\n" +
                "         ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code\n" +
                "         ud_laiyuanbiaoqian_3e694b account_account ud_shichangzhanshi_4609ab\n" +
                "         ud_tupianfujian_db52ec { url }\n" +
                "      }\n" +
                "                }",
                mapOf("id" to id, "tag" to tag, "lim" to 3),
                false
            ) as JSONObject
            val arrR = rows.optJSONArray("rows")
            if (arrR != null) {
                for (i in 0 until arrR.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    arrR.optJSONObject(i)?.let { related.add(Demand.from(it)) }
                }
            }
        } catch (e: Exception) {
            // 相关需求取不到时只返回主详情
        }
        return DemandDetail.from(o, related)
    }

    /** 查询需求的解决方案，优先取网页版；查询失败或无方案时返回 null。 */
    suspend fun fetchDemandSolution(id: Long): String? {
        // Any query error yields null, so callers cannot tell a failed request from a demand with
        // no solution.
        val r = try {
            Gql.call("query(\$id: bigint!) { p: xuqiu(where: { id: { _eq: \$id } }, limit: 1) {\n" +
                "            ud_jiejuefangan_09ed7e ud_wangyebanjiejuefangan_3facfa } }",
                mapOf("id" to id)) as JSONObject
        } catch (e: Exception) {
            return null
        }
        return try {
            // This return leaves the whole function with null when the row or array is missing,
            // not just the try block.
            val o = r.optJSONArray("p")?.optJSONObject(0) ?: return null
            val plain = Json.str(o, "ud_jiejuefangan_09ed7e")
            val web = Json.str(o, "ud_wangyebanjiejuefangan_3facfa")
            // The web field wins unless it is blank. For example, web "  " and plain " A " gives
            // "A", while both blank gives null.
            val doc = web.ifBlank { plain }
            doc.trim().ifBlank { null }
        } catch (e: Exception) {
            null
        }
    }
}
