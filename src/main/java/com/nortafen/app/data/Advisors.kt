/*
 * Fetches the advisor directory and one advisor's related content through `Gql.call`, reshaping
 * the JSON rows into `Advisor`, `AdvisorProduct`, `CaseHit`, `SolutionHit` and `AdvisorPost`
 * values. `list` fills the shared `cache` field, and `find` reads that field before falling back
 * to `list`. `relations` bypasses the cache and makes two queries in a fixed order. The first
 * query yields the advisor's linked product ids. The second query needs those ids to select cases
 * and solutions.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Advisor (mingpian) directory, single-advisor lookup and relationship graph (related products,
 * cases, solutions and posts).
 *
 * Only advisors with ud_qifuguihuashi_407a46 = true are fetched / listed; the gate lives in the query.
 * The directory is cached in memory until [invalidate] is called or a forced refresh is requested.
 */
object Advisors {
    /**
     * Lets the raw query strings emit a literal dollar sign, so `$DOLLAR${"id"}` renders as the
     * GraphQL variable `$id` instead of a Kotlin template.
     */
    private const val DOLLAR = "$"
    /**
     * Null means not loaded yet; `list` replaces it with a whole new sorted list and `invalidate`
     * resets it.
     */
    private var cache: List<Advisor>? = null

    fun cached(): List<Advisor>? = cache

    suspend fun list(force: Boolean = false): List<Advisor> {
        // A non-null cache is returned as-is unless `force` is set; a cached empty list still
        // counts as loaded.
        cache?.let { if (!force) return it }
        val d = Gql.call(Q_LIST, emptyMap(), false)
        val arr = d.optJSONArray("mingpian")
        val lst = ArrayList<Advisor>()
        if (arr != null) for (i in 0 until arr.length()) {
            // Array entries that are not JSON objects are skipped rather than failing the whole
            // load.
            val o = arr.optJSONObject(i) ?: continue
            lst.add(Advisor.from(o))
        }
        // Sorts by descending `recommend`, then higher score, with a missing score ranked as
        // `Int.MIN_VALUE` so it sorts last, then ascending id. For example, scores 80 and null
        // with equal `recommend` put 80 first.
        val sorted = lst.sortedWith(
            compareByDescending<Advisor> { it.recommend }
                .thenByDescending { it.score ?: Int.MIN_VALUE }
                .thenBy { it.id }
        )
        cache = sorted
        return sorted
    }

    /** Resolve one advisor from the cached directory, loading the directory only when needed or forced. */
    suspend fun find(id: Long, force: Boolean = false): Advisor? {
        val c = cached()
        // A cache hit is used only when not forced; a forced call or a miss falls through to
        // `list`.
        if (c != null) { c.firstOrNull { it.id == id }?.let { if (!force) return it } }
        // Forces a fetch when nothing is cached; returns null if the id is absent even after
        // loading.
        return list(force = force || cache == null).firstOrNull { it.id == id }
    }

    /** Bundle of relationship rows for one advisor (up to 2 round-trips). */
    suspend fun relations(id: Long): AdvisorRelations {
        val advisorData = Gql.call(Q_REL1, mapOf("id" to id), false)
        // An unknown advisor id yields an empty `AdvisorRelations` and skips the second query.
        val mp = advisorData.optJSONArray("mingpian")?.optJSONObject(0) ?: return AdvisorRelations()
        val pids = ArrayList<Long>()
        // The `ids` alias lists every linked product, while `products` holds at most the nine
        // newest, so `pids` can outnumber `related`.
        mp.optJSONArray("ids")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { pids.add(Json.long(it, "id")) }
        }
        val related = ArrayList<AdvisorProduct>()
        mp.optJSONArray("products")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { p ->
                related.add(
                    AdvisorProduct(
                        id = Json.long(p, "id"),
                        name = Json.str(p, "chanpinmingcheng"),
                        intro = HtmlText.plain(Json.str(p, "chanpinjianjie")).take(90),
                        price = Json.dblOrNull(p, "ud_xiaoshoujie_63937d"),
                        cover = p.optJSONObject("ud_yasuoliebiaotu_41a820")?.let { Json.strOrNull(it, "url") },
                        plugin = p.optBoolean("ud_shifouchajian_c1c01c", false),
                    )
                )
            }
        }
        // Posts are keyed by advisor id, so the second round-trip runs even with no linked
        // products (an empty id list then matches no case or solution).
        val pidsArr = JSONArray().also { arr -> pids.forEach { arr.put(it) } }
        val relatedData = Gql.call(Q_REL2, mapOf("ids" to pidsArr, "id" to id), false)
        // A case linked through several of the advisor's products comes back once per link row;
        // this set keeps the first and drops repeats, along with rows whose id reads as 0.
        val seen = HashSet<Long>()
        val cases = ArrayList<CaseHit>()
        relatedData.optJSONArray("cases")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.optJSONObject("ud_kehuanli_869de6")?.let { c ->
                val cid = Json.long(c, "id")
                if (cid != 0L && seen.add(cid)) cases.add(CaseHit.from(c))
            }
        }
        // Solutions come from a different table, so their ids are deduplicated separately from case ids.
        val seenSolutions = HashSet<Long>()
        val solutions = ArrayList<SolutionHit>()
        relatedData.optJSONArray("sols")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.optJSONObject("ud_fangan_563eed")?.let { s ->
                val sid = Json.long(s, "id")
                if (sid != 0L && seenSolutions.add(sid)) solutions.add(SolutionHit.from(s))
            }
        }
        val posts = ArrayList<AdvisorPost>()
        relatedData.optJSONArray("posts")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { po ->
                val title = Json.str(po, "ud_biaoti_714e1a")
                val excerpt = Json.str(po, "ud_zhaiyao_bac82e")
                // Posts whose title and excerpt are both blank are dropped.
                if (title.isNotBlank() || excerpt.isNotBlank()) posts.add(
                    AdvisorPost(
                        id = Json.long(po, "id"),
                        title = title,
                        summary = HtmlText.plain(excerpt).take(140),
                        date = Dates.day(Json.str(po, "ud_faburiqi_fd6d9e")),
                    )
                )
            }
        }
        // Passes `pids.size`, the full linked-product count, rather than the size of the capped
        // `related` list.
        return AdvisorRelations(related, pids.size, cases, solutions, posts)
    }

    /**
     * The next `list` or `find` call will refetch from the server.
     */
    fun invalidate() { cache = null }

    /**
     * Shared selection set that is interpolated into `Q_LIST` for each advisor row.
     */
    private const val ADVISOR_FIELDS = """
        id name zhiwei gongsi phone email weixin gerenjianjie tuwenjianjie expert_type
        ud_songshufen_a464d1 ud_haopinlu_3675e3 ud_lishichengjiao_0496ad
        ud_tuijianguihuashi_451db1 recommend
        touxiang { url } ud_erweima_fa4bca { url } ud_qiyeweixin_dfb17f { url }
        ud_xingye_418d9a { hangyemingcheng }
    """

    private val Q_LIST = """
        query { mingpian(where: { ud_qifuguihuashi_407a46: { _eq: true } }) { $ADVISOR_FIELDS } }
    """.trimIndent()

    private val Q_REL1 = """
        query($DOLLAR${"id"}: bigint!) {
            mingpian(where: { id: { _eq: $DOLLAR${"id"} } }, limit: 1) {
                ids: ud_chanpinguanli_469f8c { id }
                products: ud_chanpinguanli_469f8c(order_by: { id: desc }, limit: 9) {
                    id chanpinmingcheng chanpinjianjie ud_xiaoshoujie_63937d ud_shifouchajian_c1c01c
                    ud_yasuoliebiaotu_41a820 { url }
                }
            }
        }
    """.trimIndent()

    /**
     * The limits of 60 apply to link rows before client-side deduplication, so fewer distinct
     * cases or solutions may result. Cases require the linked case's flag to be true, and
     * solutions require `recommend`.
     */
    private val Q_REL2 = """
        query($DOLLAR${"ids"}: [bigint!]!, $DOLLAR${"id"}: bigint!) {
            cases: ud_anli002dchanpin_45925d(
                where: { ud_chanpinguanli_chanpinguanli_204c04: { _in: $DOLLAR${"ids"} },
                         ud_kehuanli_869de6: { ud_shangjiazhuangtai_02276c: { _eq: true } } }
                order_by: { id: desc }, limit: 60
            ) { ud_kehuanli_869de6 { id anlimingcheng anlijiajie anlipeitu { url } } }
            sols: ud_fangan002dchanpin_5b4ec9(
                where: { ud_chanpin_chanpinguanli_f15486: { _in: $DOLLAR${"ids"} },
                         ud_fangan_563eed: { recommend: { _eq: true } } }
                order_by: { id: desc }, limit: 60
            ) { ud_fangan_563eed { id fanganmingcheng fanganjianjie fanganpeitu { url } } }
            posts: ud_fabutiezi_99b228(
                where: { ud_guihuashiguanli_guihuashiguanli_1a8142: { _eq: $DOLLAR${"id"} } }
                order_by: { id: desc }, limit: 12
            ) { id ud_biaoti_714e1a ud_zhaiyao_bac82e ud_faburiqi_fd6d9e }
        }
    """.trimIndent()
}
