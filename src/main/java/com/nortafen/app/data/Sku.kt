/*
 * One buyable spec whose priceText becomes a consult label whenever ask holds, for example at
 * price 0.0.
 */
package com.nortafen.app.data

/** 一个可买规格；price 为 null 或非正，或名称/描述含咨询类字样 → 咨询类。 */
data class Sku(val id: Long, val name: String, val desc: String, val price: Double?) {
    val ask: Boolean get() = price == null || price <= 0.0 || Regex("咨询|定制|面议|报价").containsMatchIn(name + desc)
    val priceText: String get() = if (ask) "需咨询" else Money.yuan(price)
}
