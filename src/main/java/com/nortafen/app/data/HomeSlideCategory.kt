/*
 * Resolves a free-typed category string to one of six sections by normalizing both the input and
 * each label, then comparing them.
 */
package com.nortafen.app.data

import java.util.Locale

/**
 * 轮播管理「分类」= 这条轮播推送到哪个板块（规范化后与下列字符串比对）。
 */
enum class HomeSlideCategory(val label: String) {
    HOME("APP 首页"),
    PRODUCTS("APP 产品"),
    SOLUTIONS("APP解决方案"),
    MARKET("APP及企服市场"),
    AI("APP AI 落地"),
    DEMAND_MARKET("APP 需求市场");

    companion object {
        /** 去空白（含全角空格）+ 转小写，用来做宽松匹配（防手输带空格 / 大小写差异）。 */
        fun norm(raw: String): String = raw.filterNot { it.isWhitespace() || it == '\u3000' }.lowercase(Locale.ROOT)

        /** 返回 null = 不认识这个分类，调用方应当把它丢弃而不是塞进某个板块。 */
        fun of(raw: String): HomeSlideCategory? {
            val k = norm(raw)
            if (k.isEmpty()) return null
            // This is a linear scan over the labels: for example " app首页 " and "APP 首页" both
            // normalize to "app首页", which gives HOME.
            return values().firstOrNull { norm(it.label) == k }
        }
    }
}
