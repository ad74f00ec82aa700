/*
 * Lists the home sections, each with a display label, a subtitle and the HomeSlideCategory
 * constant of the same name.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.HomeSlideCategory

enum class HomeModule(
    val label: String,
    val subtitle: String,
    val slideCategory: HomeSlideCategory,
) {
    /**
     * HOME alone has an empty subtitle; every other entry carries descriptive text.
     */
    HOME(
        "首页",
        "",
        HomeSlideCategory.HOME,
    ),
    PRODUCTS(
        "产品",
        "已经上线在卖的自有产品，点开是各自的产品站",
        HomeSlideCategory.PRODUCTS,
    ),
    SOLUTIONS(
        "解决方案",
        "已经跑通的行业方案与交付清单",
        HomeSlideCategory.SOLUTIONS,
    ),
    MARKET(
        "企服市场",
        "知识产权、资质许可、财税、设计、营销一站买齐",
        HomeSlideCategory.MARKET,
    ),
    AI(
        "AI 落地",
        "先找真正耗人力的环节，再谈模型、预算与上线",
        HomeSlideCategory.AI,
    ),
}
