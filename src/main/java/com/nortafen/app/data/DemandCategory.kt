/*
 * Fixed dictionary of nine demand category codes and their Chinese labels, with lookups in both
 * directions; byCode is built once from ALL and serves label, codeOf and isKnownCode.
 */
package com.nortafen.app.data

/**
 * 需求分类 · 固定字典：编码与中文名。
 */
object DemandCategory {
    data class Item(val code: String, val label: String)

    val ALL: List<Item> = listOf(
        Item("SOFTWARE_DEV", "软件开发"),
        Item("AI_LANDING", "AI落地"),
        Item("SHARED_STAFF", "共享员工"),
        Item("QUALIFICATION", "资质与认证"),
        Item("IP_SERVICE", "知识产权"),
        Item("TAX_SERVICE", "工商财税"),
        Item("BRAND_DESIGN", "品牌设计"),
        Item("MARKETING", "营销推广"),
        Item("LEGAL_SERVICE", "法务服务"),
    )

    private val byCode: Map<String, Item> = ALL.associateBy { it.code }

    /** 编码 → 中文；未知返回原值（去空白），空返回空串。 */
    fun label(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        // For example, " SOFTWARE_DEV " gives "软件开发", and "FOO" gives "FOO".
        return byCode[s]?.label ?: s
    }

    /** 中文或编码 → 标准编码；无法映射返回 null。 */
    fun codeOf(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (byCode.containsKey(s)) return s
        // The label match is a linear scan of ALL, compared exactly after trimming: "AI落地" gives
        // "AI_LANDING".
        return ALL.firstOrNull { it.label == s }?.code
    }

    fun isKnownCode(raw: String?): Boolean = byCode.containsKey(raw?.trim())
}
