/*
 * Holds the fixed category display order and maps null, empty or blank codes to UNKNOWN, which
 * sorts last.
 */
package com.nortafen.app.data

/**
 * 服务大类。
 */
object ServiceCategory {
    const val UNKNOWN = "未分类"

    /** 大类展示顺序，「未分类」在末尾。 */
    val ORDER = listOf(
        "资质与认证", "知识产权", "工商财税", "品牌设计", "营销推广",
        "法务服务", "软件开发", "AI落地", "共享员工", "共享岗位",
        "网站与小程序", "APP与业务系统", "UI设计", "技术支持", "应用",
        "功能组件", "企业内部系统", UNKNOWN
    )

    /** category 为空或空白时归到「未分类」。 */
    fun label(code: String?): String = code?.takeIf { it.isNotBlank() } ?: UNKNOWN
}
