/*
 * Builds one resource-usage row from a server JSON object and derives its display strings. A blank
 * name falls back to the id, and the usage text is chosen from used/quantity, then the progress
 * percentage, then a dash.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * 服务的资源占用行。
 *
 * 字段按服务端键名取：名称 = name、数量 = quantity、使用数量 = used、说明 = note、进度 = progress。
 * progress 是后端给出的占比百分比。
 */
data class ResourceItem(
    val id: Long,
    val name: String = "",
    val quantity: Double? = null,
    val used: Double? = null,
    val note: String? = null,
    val progress: Double? = null
) {
    /**
     * For example, id 7 with a blank name shows 资源 #7.
     */
    val displayName: String get() = name.ifBlank { "资源 #$id" }

    /** 用量展示：优先 已用/总量；退化用 progress 百分比；都没有才回「—」。 */
    val usageText: String get() = when {
        (quantity ?: 0.0) > 0 && used != null -> "${fmt(used!!)} / ${fmt(quantity!!)}"
        // toInt truncates, so 42.9 shows as 42%.
        progress != null -> "${progress.toInt()}%"
        else -> "—"
    }

    // 整数值不带小数点输出
    private fun fmt(v: Double): String {
        val l = v.toLong()
        return if (v == l.toDouble()) l.toString() else v.toString()
    }

    companion object {
        fun from(o: JSONObject): ResourceItem = ResourceItem(
            id = Json.long(o, "id"),
            name = Json.str(o, "ud_mingcheng_277852"),
            quantity = Json.dblOrNull(o, "ud_shuliang_59a0e2"),
            used = Json.dblOrNull(o, "ud_shiyongshuliang_eac32f"),
            note = Json.strOrNull(o, "ud_shuoming_6df7a9"),
            progress = Json.dblOrNull(o, "ud_jindu_960a7f")
        )
    }
}
