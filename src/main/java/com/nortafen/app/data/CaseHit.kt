/*
 * Maps one JSON object to a case entry. The intro is stripped of HTML through HtmlText.plain, and
 * the cover URL is read from a nested picture object.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 客户案例条目。 */
data class CaseHit(
    val id: Long,
    val name: String,        // 案例名称 anlimingcheng
    val intro: String,       // 纯文本介绍（HTML 已剥离）
    val tags: String,        // 标签 ud_biaoqian_e8026a
    val region: String?,     // 地区 ud_diqu_db9ed4
    val cover: String?,      // 封面图 URL anlipeitu.url
) {
    companion object {
        fun from(o: JSONObject): CaseHit {
            // If the picture object is missing, cover stays null instead of the lookup failing.
            val pic = o.optJSONObject("anlipeitu")
            val cover = pic?.let { Json.strOrNull(it, "url") }
            return CaseHit(
                id = Json.long(o, "id"),
                name = Json.str(o, "anlimingcheng"),
                intro = HtmlText.plain(Json.str(o, "anlijiajie")),
                tags = Json.str(o, "ud_biaoqian_e8026a"),
                region = Json.strOrNull(o, "ud_diqu_db9ed4"),
                cover = cover,
            )
        }
    }
}
