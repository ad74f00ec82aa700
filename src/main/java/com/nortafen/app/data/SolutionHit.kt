/*
 * Turns one solution JSON object into a short summary, using from to read each field by its JSON
 * key.
 */
package com.nortafen.app.data

import org.json.JSONObject

data class SolutionHit(
    val id: Long,
    val name: String,
    val intro: String,    // 方案简介（已去标签）
    val tags: String,     // 标签
    val category: String?, // 所属行业（fenlei.hangyemingcheng）
    val cover: String?,   // 方案配图 URL
) {
    companion object {
        /**
         * If the nested fenlei or fanganpeitu object is missing, category or cover becomes null
         * instead of failing; tags stays one raw string, unlike the list in SolutionDetail.
         */
        fun from(o: JSONObject): SolutionHit = SolutionHit(
            id = Json.long(o, "id"),
            name = Json.str(o, "fanganmingcheng"),
            intro = HtmlText.plain(Json.str(o, "fanganjianjie")),
            tags = Json.str(o, "biaoqian"),
            category = o.optJSONObject("fenlei")?.let { Json.strOrNull(it, "hangyemingcheng") },
            cover = o.optJSONObject("fanganpeitu")?.let { Json.strOrNull(it, "url") },
        )
    }
}
