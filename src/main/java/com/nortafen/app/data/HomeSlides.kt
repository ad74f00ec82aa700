/*
 * Fetches all slide rows with one GraphQL query and drops rows that have neither a title nor an
 * image, or whose category is not recognized. The rest are grouped by section, each group is
 * sorted, and the result is kept in a process-wide cache. of() reads one section through load(),
 * so repeated calls reuse the cache unless force is true.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 首页轮播数据源：表 `ud_huandengguanli_61dd0d`。
 *
 * 一次拉全量行，按「分类」(ud_fenlei_87a1fd) 分进各板块。
 * 只认前缀是 "APP" 的分类行，后端 WHERE 子句先把非 APP 行在服务器侧丢掉。
 *
 * 客户端仍然按 enum label 逐条比对：后端 ilike 只是过滤器，最终以 `HomeSlideCategory.of()` 为准；
 * 认不出的分类直接丢弃（归到 null），不影响其他板块。
 */
object HomeSlides {

    // 进程级缓存：force=true 时强制重拉。
    private var cache: Map<HomeSlideCategory, List<HomeSlide>>? = null

    /**
     * Returns the last loaded map without fetching; it is null until load() has finished at least
     * once.
     */
    fun cached(): Map<HomeSlideCategory, List<HomeSlide>>? = cache

    // 后端预先过滤出 APP* 分类，按 ud_canshuer_70c8e8 升序（空值排后）再按 id 升序。
    private val Q_LIST = "   query {\n" +
        "       rows: ud_huandengguanli_61dd0d(\n" +
        "           where: { ud_fenlei_87a1fd: { _ilike: \"APP%\" } }\n" +
        "           order_by: [{ ud_canshuer_70c8e8: asc_nulls_last }, { id: asc }]\n" +
        "           limit: 200\n" +
        "       ) { \n" +
        "   id ud_biaoti_b4285c ud_fenlei_87a1fd ud_canshuyi_b66a07\n" +
        "   ud_canshuer_70c8e8 ud_canshusan_67ac93 ud_shoutu_aa6107 { url }\n" +
        "}\n" +
        "   }"

    /** 加载全量，按板块分桶。force=true 强制重拉。 */
    suspend fun load(force: Boolean = false): Map<HomeSlideCategory, List<HomeSlide>> {
        if (cache != null && !force) return cache!!
        val data = Gql.call(Q_LIST, emptyMap(), false)
        val rows = data.optJSONArray("rows")
        val bucketed = mutableMapOf<HomeSlideCategory, MutableList<HomeSlide>>()
        if (rows != null) {
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val slide = HomeSlide.from(row) ?: continue
                // A row is kept when it has a non-blank title or a non-blank image URL.
                if (slide.title.isBlank() && slide.imageUrl.isNullOrBlank()) continue
                // 分类映射到枚举，认不出就直接丢弃，绝不堆进某个板块
                val cat = HomeSlideCategory.of(slide.category) ?: continue
                bucketed.getOrPut(cat) { mutableListOf() }.add(slide)
            }
        }
        // 排序：sort > 0 的按 sort 升序，未填（<= 0）排最后；同序再按 id 升序
        val map = bucketed.mapValues { (_, list) ->
            list.sortedWith(compareBy({ if (it.sort > 0) it.sort else Int.MAX_VALUE }, { it.id }))
        }
        // An exception thrown before this line leaves the previous cache untouched.
        cache = map
        return map
    }

    /** 某个板块的轮播（APP 首页传 HOME）。该板块没数据时返回空列表。 */
    suspend fun of(category: HomeSlideCategory, force: Boolean = false): List<HomeSlide> =
        load(force)[category].orEmpty()
}
