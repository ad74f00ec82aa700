/*
 * Holds one demand parsed from a JSON object by from(), plus derived display text: categoryLabel
 * maps categoryCode through DemandCategory and falls back to tag, and displayTitle falls back from
 * title to the description, then to the id.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 需求列表项 / 详情页"相关需求"复用。 */
data class Demand(
    val id: Long,
    /** 标题；空时回退描述，再退 #id。 */
    val title: String = "",
    /** 描述原文。 */
    val desc: String = "",
    val createdAt: String? = null,
    /** 预算金额原文，如 "¥450"。 */
    val budget: String = "",
    /** 原始标签原文。 */
    val tag: String = "",
    /** 需求分类编码 */
    val categoryCode: String = "",
    /** 预上线时间 */
    val expectDate: String? = null,
    /** 需求状态 */
    val status: String = "",
) {
    /** 分类中文：优先按编码映射；结果为空再退原始标签。 */
    val categoryLabel: String get() = DemandCategory.label(categoryCode).ifBlank { tag }

    /** 标题（无则回退描述 / 编号）。 */
    val displayTitle: String
        get() = title.ifBlank {
            val d = HtmlText.plain(desc)
            // The cut is at 24 characters: a 30-character plain description shows its first 24
            // plus "…", and an empty description with id 7 shows "需求 #7".
            if (d.length > 24) d.take(24) + "…"
            else d.ifBlank { "需求 #$id" }
        }

    companion object {
        /**
         * An unmapped non-blank code makes categoryLabel show the code itself, not tag; only a
         * blank code reaches tag.
         */
        fun from(o: JSONObject) = Demand(
            id = Json.long(o, "id"),
            title = Json.str(o, "xuqiumingcheng"),
            desc = Json.str(o, "xuqiumiaoshu"),
            createdAt = Json.strOrNull(o, "created_at"),
            budget = Json.str(o, "ud_yusuanjine_3a6d25"),
            tag = Json.str(o, "ud_xuqiufenleibiaoqian_ba9f04"),
            categoryCode = Json.str(o, "demand_category_code"),
            expectDate = Json.strOrNull(o, "yushangxianshijian"),
            status = Json.str(o, "demand_status_code"),
        )
    }
}
