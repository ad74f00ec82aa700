/*
 * Fetches the product category list with one GraphQL query, keeps it in a process-wide cache, and
 * offers helpers that index categories by id and climb parent links to the top category. topOf
 * expects the map that index builds.
 */
package com.nortafen.app.data

/** 产品类目树（ud_chanpinleimu_56a2e0，parent_id 自引用）。 */
object ProductTaxonomy {

    private const val Q_CATS = """
        query {
            cats: ud_chanpinleimu_56a2e0(order_by: { idx: asc }, limit: 200) {
                id ud_leimumingcheng_943b97 idx ud_achanpinleimu_id_81ab55
                ud_shangxianzhuangtai_7e7147 ud_qifushichang_7e4c5c
            }
        }
    """

    private var cache: List<ProductCategory>? = null

    fun cached(): List<ProductCategory>? = cache

    /** 全量类目（进程内缓存，force=true 刷新）。 */
    suspend fun list(force: Boolean = false): List<ProductCategory> {
        // A cached list is returned without a network call unless force is set.
        cache?.let { if (!force) return it }
        val r = Gql.call(Q_CATS, emptyMap(), false)
        val arr = r.optJSONArray("cats")
        val list = mutableListOf<ProductCategory>()
        // A missing cats array yields an empty list, and that empty list is still cached.
        if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(ProductCategory.from(it)) }
        cache = list
        return list
    }

    /** 按 id 建索引。 */
    fun index(cats: List<ProductCategory>): Map<Long, ProductCategory> =
        cats.associateBy { it.id }

    /** 自底向上找到一级根类目（parent 链的顶端；防环保护）。 */
    fun topOf(byId: Map<Long, ProductCategory>, categoryId: Long): ProductCategory? {
        var cur: ProductCategory = byId[categoryId] ?: return null
        val seen = mutableSetOf<Long>()
        // seen.add returns false on a revisit, so a cycle ends the loop: with A's parent B and B's
        // parent A, starting at A the walk moves to B, then back to A, and returns A.
        while (cur.parentId > 0 && seen.add(cur.id)) {
            // A parent id absent from the map ends the walk at the last category found.
            cur = byId[cur.parentId] ?: break
        }
        return cur
    }
}
