/*
 * Models one market product parsed from a JSON record. from() reads each field under fixed keys
 * and turns nested spec entries into Sku objects and order-form entries into OrderForm results.
 * The derived properties fromPrice, priceText, categoryName and sellable are recomputed on each
 * read from the parsed values, so no extra state is stored.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * 市场中的一款产品，由接口返回的产品记录解析而来；
 * 子表「产品规格」解析为 [Product.skus]。
 */
data class Product(
    val id: Long,
    val name: String,
    /** 产品简介（纯文本）。 */
    val intro: String,
    /** 正文富文本（HTML）；无详情时为空串。 */
    val detailHtml: String = "",
    /** 产品上的售价；无正数规格价时用它作展示价。 */
    val price: Double? = null,
    /** 办理周期文本。 */
    val cycleDays: String? = null,
    val cover: String? = null,
    val icon: String? = null,
    // —— 展示控制 ——
    /** 推荐精选。 */
    val featured: Boolean = false,
    /** 上下架状态，缺省为 true。 */
    val online: Boolean = true,
    /** 是否插件。 */
    val plugin: Boolean = false,
    /** 是否创建项目。 */
    val createProject: Boolean = false,
    /** 是否创建业务。 */
    val createBusiness: Boolean = false,
    // —— 市场分类 ——
    /** 产品所属分类 id；0=未分类。客户端用 [MarketCategories] 映射成展示名。 */
    val categoryId: Long = 0L,
    /** 分类标签文本。 */
    val tags: String = "",
    /** 开发难度；0=未标。 */
    val difficulty: Int = 0,
    val skus: List<Sku> = emptyList(),
    /** 下单表字段（接口键 xiadanziduan）解析后的结果。 */
    val formFields: List<OrderField> = emptyList(),
) {
    /** 起价：规格中最低的正价，否则为产品上的正价；都没有时为 null。 */
    val fromPrice: Double?
        get() = skus.mapNotNull { it.price }.filter { it > 0 }.minOrNull() ?: price?.takeIf { it > 0 }

    /** 价格展示文案；多规格时带“起”字。 */
    val priceText: String
        get() {
            // fp is the lowest positive sku price, falling back to a positive product price; for
            // example, skus at 0.0 and 30.0 give 30.0 because zero is filtered out.
            val fp = fromPrice
            return when {
                // This reads as free only when no positive price exists but some price is exactly
                // zero. For example, a null product price with one sku at 0.0 shows "免费", while
                // all-null prices fall to "面议".
                fp == null && (price == 0.0 || skus.any { it.price == 0.0 }) -> "免费"
                fp == null -> "面议"
                // The suffix depends on the sku count, not on the price spread, so two skus with
                // equal prices still show "起".
                skus.size > 1 -> Money.yuan(fp) + " 起"
                else -> Money.yuan(fp)
            }
        }

    /** 分类展示名。 */
    val categoryName: String get() = MarketCategories.nameOf(categoryId)

    /** 是否可下单：上架且非插件，且至少有一项非询价规格。 */
    val sellable: Boolean get() = online && !plugin && skus.any { !it.ask }

    companion object {
        fun from(o: JSONObject): Product {
            // A missing spec array gives an empty list, which also makes sellable false.
            val skus = o.optJSONArray("ud_chanpinguige_d7200e")?.let { arr ->
                buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped, so the list can be shorter
                        // than the array.
                        val s = arr.optJSONObject(i) ?: continue
                        // Sku arguments are positional: id, name, plain-text intro, then a
                        // nullable price.
                        add(
                            Sku(
                                Json.long(s, "id"),
                                Json.str(s, "ud_guigemingcheng_fac579"),
                                HtmlText.plain(Json.str(s, "ud_jianjie_739009")),
                                Json.dblOrNull(s, "ud_xiaoshoujie_27079d"),
                            )
                        )
                    }
                }
            } ?: emptyList()

            // Absent flag keys give online true and every other flag false. cover and icon come
            // from the url key of a nested object and stay null when that object is missing.
            return Product(
                id = Json.long(o, "id"),
                name = Json.str(o, "chanpinmingcheng"),
                intro = HtmlText.plain(Json.str(o, "chanpinjianjie")),
                detailHtml = Json.str(o, "chanpinxiangqing"),
                price = Json.dblOrNull(o, "ud_xiaoshoujie_63937d"),
                cycleDays = Json.strOrNull(o, "ud_banlizhouqi_1a034f"),
                cover = o.optJSONObject("ud_yasuoliebiaotu_41a820")?.let { Json.strOrNull(it, "url") },
                icon = o.optJSONObject("ud_tubiao_44d4ea")?.let { Json.strOrNull(it, "url") },
                featured = o.optBoolean("ud_tuijiejingxuan_7dae12", false),
                online = o.optBoolean("ud_shifouxiajia_b9ce4d", true),
                plugin = o.optBoolean("ud_shifouchajian_c1c01c", false),
                createProject = o.optBoolean("ud_shifouchuangjianxiangmu_4adc94", false),
                createBusiness = o.optBoolean("ud_shifouchuangjianyewu_e9f514", false),
                categoryId = Json.long(o, "ud_chanpinleimu_chanpinleimu_79bc1c"),
                tags = Json.str(o, "ud_leimubiaoqian_65204e"),
                difficulty = Json.long(o, "ud_kaifanandu_d1d7b4").toInt(),
                skus = skus,
                formFields = OrderForm.parse(o.optJSONArray("xiadanziduan")),
            )
        }
    }
}
