/*
 * Holds the full detail of one demand parsed from JSON, with the related-demand list supplied by
 * the caller instead of read from the object. It repeats Demand's title fallback and adds
 * ownership through Session.accountId(), a nullable market-visibility flag and an attachment URL.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 需求详情。 */
data class DemandDetail(
    val id: Long,
    val title: String = "",
    val desc: String = "",
    val createdAt: String? = null,
    /** 预算，如 "¥450"。 */
    val budget: String = "",
    /** 需求分类标签。 */
    val tag: String = "",
    /** 期望上线时间。 */
    val expectDate: String? = null,
    val status: String = "",
    /** 来源标签。 */
    val sourceTag: String? = null,
    /** 是否市场展示；字段为 null 时为 null。 */
    val marketVisible: Boolean? = null,
    /** 需求图片/附件 URL（ud_tupianfujian）。 */
    val imageUrl: String? = null,
    val accountId: Long = 0,
    /** 相关需求列表。 */
    val related: List<Demand> = emptyList(),
) {
    /**
     * Same fallback as Demand.displayTitle; change both together so list and detail titles keep
     * matching.
     */
    val displayTitle: String
        get() = title.ifBlank {
            val d = HtmlText.plain(desc)
            if (d.length > 24) d.take(24) + "…"
            else d.ifBlank { "需求 #$id" }
        }

    /**
     * A zero accountId is never mine, whatever Session.accountId() returns.
     */
    val mine: Boolean get() = accountId != 0L && accountId == Session.accountId()

    /** 富文本正文：原样返回 desc。 */
    val descHtml: String get() = desc

    /**
     * isNull is true for an explicit null or an absent key, which gives null; other values go
     * through optBoolean, so anything but a boolean or a "true"/"false" string becomes false.
     * imageUrl is null unless the attachment field is an object.
     */
    companion object {
        /** @param related 由调用方拉取的相关需求列表。 */
        fun from(o: JSONObject, related: List<Demand>) = DemandDetail(
            id = Json.long(o, "id"),
            title = Json.str(o, "xuqiumingcheng"),
            desc = Json.str(o, "xuqiumiaoshu"),
            createdAt = Json.strOrNull(o, "created_at"),
            budget = Json.str(o, "ud_yusuanjine_3a6d25"),
            tag = Json.str(o, "ud_xuqiufenleibiaoqian_ba9f04"),
            expectDate = Json.strOrNull(o, "yushangxianshijian"),
            status = Json.str(o, "demand_status_code"),
            sourceTag = Json.strOrNull(o, "ud_laiyuanbiaoqian_3e694b"),
            marketVisible = if (o.isNull("ud_shichangzhanshi_4609ab")) null
                            else o.optBoolean("ud_shichangzhanshi_4609ab", false),
            imageUrl = o.optJSONObject("ud_tupianfujian_db52ec")?.let { Json.strOrNull(it, "url") },
            accountId = Json.long(o, "account_account"),
            related = related,
        )
    }
}
