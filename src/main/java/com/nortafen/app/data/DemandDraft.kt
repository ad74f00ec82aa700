/*
 * Keeps one pending demand prefill, set from a product name and cleared by the read that returns
 * it.
 */
package com.nortafen.app.data

/**
 * 定制需求草稿：把商品名带进定制需求，预填名称与引导描述。
 * 一次性：[take] 取走后即清空。
 */
object DemandDraft {
    data class Prefill(val name: String, val desc: String)

    private var pending: Prefill? = null

    fun forProduct(productName: String) {
        val n = productName.trim()
        // A blank name keeps any earlier prefill.
        if (n.isBlank()) return
        pending = Prefill(
            name = "咨询：$n",
            desc = "我在「星河优选」看到「${n}」，想了解具体方案与报价。\n\n" +
                "要解决的问题：\n" +
                "使用对象 / 场景：\n" +
                "必须有的功能：\n" +
                "期望的交付时间："
        )
    }

    /**
     * Reads then clears, so a second call gets null.
     */
    fun take(): Prefill? = pending.also { pending = null }
}
