/*
 * Holds one home banner item built from a JSON record and turns its free-form link into an
 * openable URL or null. from reads each field through Json helpers and trims the strings. webLink
 * keeps http and https links unchanged and adds https to www-prefixed or dotted text.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 首页 banner 轮播项 */
data class HomeSlide(
    val id: Long,
    val category: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val sort: Int,
    /** 点击跳转：可能是 URL，也可能是普通文本 */
    val link: String,
) {
    /** 规范化后的可打开 URL；空或纯文本时返回 null */
    val webLink: String?
        get() {
            // A blank or whitespace-only link returns null.
            val l = link.trim().ifBlank { null } ?: return null
            return when {
                l.startsWith("http://", true) || l.startsWith("https://", true) -> l
                l.startsWith("www.") -> "https://$l"
                // 无空格且像个域名（含点）→ 补 https
                l.contains('.') && !l.contains(' ') -> "https://$l"
                else -> null
            }
        }

    companion object {
        fun from(o: JSONObject): HomeSlide {
            // Every string field is trimmed.
            fun s(k: String) = Json.str(o, k).trim()
            // imageUrl is null when the nested image object is absent, and sort defaults to 0.
            return HomeSlide(
                id = Json.long(o, "id"),
                category = s("ud_fenlei_87a1fd"),
                title = s("ud_biaoti_b4285c"),
                subtitle = s("ud_canshuyi_b66a07"),
                imageUrl = o.optJSONObject("ud_shoutu_aa6107")?.let { Json.strOrNull(it, "url") },
                sort = Json.int(o, "ud_canshuer_70c8e8", 0),
                link = s("ud_canshusan_67ac93"),
            )
        }
    }
}
