/*
 * Maps a market category to its icon asset, tint, accent color and short tagline. Lookups go by
 * category name. of(id) first resolves the name through MarketCategories.nameOf, then reads the
 * table, and returns a default style when the name is absent. ofName skips the id step and returns
 * null for blank or unknown names, so callers keep their own look. The table and the fallback
 * style are built once, on first use of the object.
 */
package com.nortafen.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.nortafen.app.data.MarketCategories

/**
 * 品类视觉样式：图标 + 分区底 + 装饰色。
 *
 * 以**品类名**为键查表，id→名称走 [MarketCategories]。
 *
 * 表里没有的名 → [fallback]（企业服务款），保证不因后端新增品类而崩。
 */
object CategoryStyle {

    /**
     * Visual values for one category; icon is a path relative to assets, for example
     * files/cat_ai.png.
     */
    data class Style(
        /** assets 图标文件名（files 目录下）。 */
        val icon: String,
        /** 软底/图标背景色（不透明浅色）。 */
        val tint: Color,
        /** 分区底 + 装饰色。 */
        val accent: Color,
        /** 三项能力短语。 */
        val short: String,
    )

    /**
     * Returned by of() for any id whose name is not in byName. It reuses the icon, tint and accent
     * of 工商财税 and differs only in short, so unknown categories look like that one.
     */
    private val fallback = Style(
        icon = "files/cat_gongshang.png",
        tint = Color(0xFFEAF1FF),
        accent = Brand.blue,
        short = "企业服务",
    )

    /**
     * Keys must exactly match the names MarketCategories returns, because lookup is plain string
     * equality; a spelling mismatch sends a category to fallback. Some entries share colors: 资质与认证
     * and 省钱补贴 both use tint FFF3E4 and accent C96A00.
     */
    private val byName: Map<String, Style> = mapOf(
        "资质与认证" to Style(
            icon = "files/cat_zizhi.png",
            tint = Color(0xFFFFF3E4),
            accent = Color(0xFFC96A00),
            short = "许可 · 体系 · 认定",
        ),
        "知识产权" to Style(
            icon = "files/cat_zhishi.png",
            tint = Color(0xFFE8F6EE),
            accent = Color(0xFF0F8F4A),
            short = "商标 · 专利 · 版权",
        ),
        "共享员工" to Style(
            icon = "files/cat_gongxiang.png",
            tint = Color(0xFFF0EDFF),
            accent = Color(0xFF6B4DFF),
            short = "技能 · 岗位 · 按需",
        ),
        "工商财税" to Style(
            icon = "files/cat_gongshang.png",
            tint = Color(0xFFEAF1FF),
            accent = Brand.blue,
            short = "注册 · 记账 · 资质",
        ),
        "品牌设计" to Style(
            icon = "files/cat_pinpai.png",
            tint = Color(0xFFFFEBF3),
            accent = Color(0xFFC4306F),
            short = "策划 · LOGO · 物料",
        ),
        "营销推广" to Style(
            icon = "files/cat_yingxiao.png",
            tint = Color(0xFFFFEFE8),
            accent = Color(0xFFD2521F),
            short = "内容 · 私域 · 投放",
        ),
        "法务服务" to Style(
            icon = "files/cat_fawu.png",
            tint = Color(0xFFECEFF5),
            accent = Color(0xFF475069),
            short = "顾问 · 合同 · 争议",
        ),
        "软件开发" to Style(
            icon = "files/cat_ruanjian.png",
            tint = Color(0xFFEDEBFF),
            accent = Color(0xFF5A3FE0),
            short = "官网 · 小程序 · 系统",
        ),
        "AI落地" to Style(
            icon = "files/cat_ai.png",
            tint = Color(0xFFE4F6F8),
            accent = Color(0xFF0E7490),
            short = "选型 · 落地 · 运营",
        ),
        "省钱补贴" to Style(
            icon = "files/cat_shengqian.png",
            tint = Color(0xFFFFF3E4),
            accent = Color(0xFFC96A00),
            short = "政策 · 申报 · 认定",
        ),
        "国际服务" to Style(
            icon = "files/cat_guoji.png",
            tint = Color(0xFFE6F5FA),
            accent = Color(0xFF0B7C97),
            short = "商标 · 公司 · 认证",
        ),
    )

    /** 按品类 id 取样式；id 查不到名一律走 fallback，永不崩。 */
    fun of(categoryId: Long): Style = byName[MarketCategories.nameOf(categoryId)] ?: fallback

    /**
     * 按品类**名称**直接取样式；名称为空或查不到 → null（调用方自行兜底，保留自己的默认外观）。
     */
    fun ofName(name: String): Style? = if (name.isBlank()) null else byName[name]
}
