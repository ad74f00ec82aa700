package com.nortafen.app.data

import com.nortafen.app.json.JSONArray
import com.nortafen.app.json.JSONObject

object NortafenApi {

    // 精选产品（推荐标记为真）
    suspend fun fetchFeatured(limit: Int): List<Product> {
        // All three conditions must hold; the limit is applied after the id-descending sort, so
        // the newest matching ids come back.
        val where = JSONObject().put("_and", JSONArray()
            .put(eq("ud_shifouchajian_c1c01c", false)).put(eq("ud_shifouxiajia_b9ce4d", true))
            .put(eq("ud_tuijiejingxuan_7dae12", true)))
        val d = Gql.call(
            "query(\$where: chanpin_bool_exp!, \$lim: Int!) {\n             rows: chanpin(where: \$where, order_by: [{id: desc}], limit: \$lim) { \n        id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f\n        ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c\n        ud_xiaoshoujie_63937d ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4\n        ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514\n        ud_yasuoliebiaotu_41a820 { url }\n        ud_tubiao_44d4ea { url }\n        xiadanziduan\n        ud_chanpinguige_d7200e { id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d }\n     }\n         }",
            mapOf("where" to where, "lim" to limit), false
        )
        // If the call returns anything other than a JSONObject, this cast throws.
        return toProducts((d as JSONObject).optJSONArray("rows"))
    }

    // 单产品详情（含 chanpinxiangqing）
    suspend fun fetchService(id: Long): Product? {
        val d = Gql.call(
            "query(\$id: bigint!) {\n            p: chanpin(where: { id: { _eq: \$id } }, limit: 1) { \n        id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f\n        ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c\n        ud_xiaoshoujie_63937d ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4\n        ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514\n        ud_yasuoliebiaotu_41a820 { url }\n        ud_tubiao_44d4ea { url }\n        xiadanziduan\n        ud_chanpinguige_d7200e { id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d }\n     chanpinxiangqing }\n        }",
            mapOf("id" to id), false
        )
        // A missing "p" array and an empty one both yield null, so "not found" is a single case
        // for callers.
        val a = (d as JSONObject).optJSONArray("p") ?: return null
        return if (a.length() == 0) null else Product.from(a.getJSONObject(0))
    }

    // 相关产品：同分类、排除当前
    suspend fun fetchRelated(categoryId: Long, excludeId: Long, limit: Int = 4): List<Product> {
        // A category id of zero or less returns an empty list without any request.
        if (categoryId <= 0) return emptyList()
        // The _neq on id keeps the product being viewed out of its own related list.
        val where = JSONObject().put("_and", JSONArray()
            .put(eq("ud_shifouchajian_c1c01c", false)).put(eq("ud_shifouxiajia_b9ce4d", true))
            .put(eq("ud_chanpinleimu_chanpinleimu_79bc1c", categoryId))
            .put(JSONObject().put("id", JSONObject().put("_neq", excludeId))))
        // Rows with ud_tuijiejingxuan_7dae12 true sort before false and null, then by newest id.
        // The limit applies after this ordering.
        val d = Gql.call(
            "query(\$where: chanpin_bool_exp!, \$lim: Int!) {\n             rows: chanpin(where: \$where, order_by: [{ud_tuijiejingxuan_7dae12: desc_nulls_last}, {id: desc}],\n                           limit: \$lim) { \n        id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f\n        ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c\n        ud_xiaoshoujie_63937d ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4\n        ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514\n        ud_yasuoliebiaotu_41a820 { url }\n        ud_tubiao_44d4ea { url }\n        xiadanziduan\n        ud_chanpinguige_d7200e { id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d }\n     }\n         }",
            mapOf("where" to where, "lim" to limit), false
        )
        return toProducts((d as JSONObject).optJSONArray("rows"))
    }

    // Splits the keyword on whitespace, strips LIKE wildcards and backslashes, keeps at most 4 tokens
    private fun searchTokens(kw: String): List<String> =
        kw.split(Regex("\\s+"))
            .map { it.replace(Regex("[%_\\\\]"), "").trim() }
            .filter { it.isNotEmpty() }
            .take(4)

    // AND over the tokens, each an OR over the fields with _ilike %token%
    private fun andOf(toks: List<String>, fields: List<String>): JSONObject {
        // Callers must pass at least one token. With none, the _and array is empty and the filter
        // places no restriction.
        val andArr = JSONArray()
        for (t in toks) {
            val orArr = JSONArray()
            for (f in fields)
                // Each token becomes a case-insensitive substring match, e.g. tokens ["cloud",
                // "db"] over fields [a, b] give _and: [{_or: [a ilike %cloud%, b ilike %cloud%]},
                // {_or: [a ilike %db%, b ilike %db%]}]. So every token must appear in at least one
                // field.
                orArr.put(JSONObject().put(f, JSONObject().put("_ilike", "%$t%")))
            andArr.put(JSONObject().put("_or", orArr))
        }
        return JSONObject().put("_and", andArr)
    }

    // 多表关键词搜索：产品(名称/简介) + 解决方案(名称/简介/标签) + 案例(名称/简介/标签)
    data class SearchHits(
        val products: List<Product> = emptyList(),
        val solutions: List<SolutionHit> = emptyList(),
        val cases: List<CaseHit> = emptyList()
    )

    suspend fun searchAll(keyword: String): SearchHits {
        val toks = searchTokens(keyword)
        /**
         * A keyword that is empty after stripping (e.g. "  %_ ") returns empty hits without a
         * request. This also keeps the empty-_and filter from reaching the server.
         */
        if (toks.isEmpty()) return SearchHits()
        /**
         * Only products get the extra ud_shifouxiajia_b9ce4d = true condition, set beside _and.
         * Solutions and cases are filtered by keyword alone.
         */
        val vp = mapOf(
            "p" to andOf(toks, listOf("chanpinmingcheng", "chanpinjianjie"))
                .put("ud_shifouxiajia_b9ce4d", JSONObject().put("_eq", true)),
            "s" to andOf(toks, listOf("fanganmingcheng", "fanganjianjie", "biaoqian")),
            "c" to andOf(toks, listOf("anlimingcheng", "anlijiajie", "ud_biaoqian_e8026a"))
        )
        /**
         * All three tables are queried in one request, each newest id first and capped at 20 rows.
         */
        val d = Gql.call(
            "query(\$p: chanpin_bool_exp!, \$s: jiejuefangan_bool_exp!, \$c: kehuanli_bool_exp!) {\n" +
            "            p: chanpin(where: \$p, order_by: { id: desc }, limit: 20) {\n" +
            "                id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e\n" +
            "                ud_chanpinleimu_chanpinleimu_79bc1c ud_yasuoliebiaotu_41a820 { url }\n" +
            "                ud_shifouchajian_c1c01c ud_tuijiejingxuan_7dae12 ud_xiaoshoujie_63937d\n" +
            "            }\n" +
            "            s: jiejuefangan(where: \$s, order_by: { id: desc }, limit: 20) {\n" +
            "                id fanganmingcheng fanganjianjie biaoqian fanganpeitu { url } fenlei { hangyemingcheng }\n" +
            "            }\n" +
            "            c: kehuanli(where: \$c, order_by: { id: desc }, limit: 20) {\n" +
            "                id anlimingcheng anlijiajie anlipeitu { url } ud_biaoqian_e8026a ud_diqu_db9ed4\n" +
            "            }\n" +
            "        }", vp, false)
        val o = d as JSONObject
        return SearchHits(toProducts(o.optJSONArray("p")), toSolutions(o.optJSONArray("s")), toCases(o.optJSONArray("c")))
    }

    private fun toSolutions(a: JSONArray?): List<SolutionHit> {
        val l = ArrayList<SolutionHit>()
        // A missing array gives an empty list, not null.
        if (a == null) return l
        // Elements that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { l.add(SolutionHit.from(it)) }
        return l
    }

    private fun toCases(a: JSONArray?): List<CaseHit> {
        val l = ArrayList<CaseHit>()
        if (a == null) return l
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { l.add(CaseHit.from(it)) }
        return l
    }

    // 首页 ·解决方案推荐位：取后台标记 recommend=true 的方案，最近优先。
    suspend fun fetchRecommendedSolutions(limit: Int = 6): List<SolutionHit> {
        // Only rows whose recommend field equals true are returned, newest id first, at most lim
        // rows.
        val d = Gql.call(
            "query(\$lim: Int!) {\n" +
            "            rows: jiejuefangan(where: { recommend: { _eq: true } }, order_by: { id: desc }, limit: \$lim) {\n" +
            "                id fanganmingcheng fanganjianjie biaoqian fanganpeitu { url } fenlei { hangyemingcheng }\n" +
            "            }\n" +
            "        }", mapOf("lim" to limit), false)
        return toSolutions((d as JSONObject).optJSONArray("rows"))
    }

    // 首页 · 成功案例（最近 limit 条）
    suspend fun fetchHomeCases(limit: Int = 4): List<CaseHit> {
        val d = Gql.call(
            "query(\$lim: Int!) {\n" +
            "            rows: kehuanli(order_by: { id: desc }, limit: \$lim) {\n" +
            "                id anlimingcheng anlijiajie anlipeitu { url } ud_biaoqian_e8026a ud_diqu_db9ed4\n" +
            "            }\n" +
            "        }", mapOf("lim" to limit), false)
        return toCases((d as JSONObject).optJSONArray("rows"))
    }
}
