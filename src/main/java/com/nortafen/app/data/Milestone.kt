/*
 * Maps one JSON milestone entry to an immutable record. Definition fields come from a nested node
 * object, while progress, confirmation and attachment URLs come from the entry itself; the getters
 * then turn the raw state text into flags and a label.
 */
package com.nortafen.app.data

import org.json.JSONObject

data class Milestone(
    val id: Long,
    val name: String = "",
    val seq: String? = null,
    val desc: String? = null,
    val needConfirm: Boolean = false,
    val state: String = "",
    val confirmed: Boolean = false,
    val progressNote: String? = null,
    val detail: String? = null,
    val imageUrl: String? = null,
    val fileUrl: String? = null,
    val createdAt: String? = null,
) {
    /**
     * A blank name falls back to a label built from the id, so id 7 yields "节点 #7".
     */
    val displayName: String get() = if (name.isBlank()) "节点 #$id" else name
    /**
     * Substring match: state text containing either phrase anywhere counts as done.
     */
    val done: Boolean get() = Regex("已完成|已确认").containsMatchIn(state)
    val doing: Boolean get() = Regex("进行中").containsMatchIn(state)
    /**
     * The confirmed flag is consulted only for a blank state; a non-blank state is shown as-is
     * even when confirmed is true.
     */
    val displayState: String get() = if (state.isBlank()) (if (confirmed) "已确认" else "待开始") else state

    companion object {
        fun from(o: JSONObject): Milestone {
            val node = o.optJSONObject("ud_xiangmujiedian_f3cc6e")
            return Milestone(
                id = Json.long(o, "id"),
                name = Json.str(node, "ud_jiedianmingcheng_fe6cc5"),
                seq = Json.strOrNull(node, "ud_jiedianshunxu_ecdfec"),
                desc = Json.strOrNull(node, "ud_jiedianshuoming_dd1d39"),
                needConfirm = node?.optBoolean("ud_shifouxuyaoqueren_8b671e", false) ?: false,
                state = Json.str(o, "ud_jiedianjinduzhuangtai_41337b"),
                confirmed = o.optBoolean("ud_shifouqueren_b11c16", false),
                progressNote = Json.strOrNull(o, "ud_jindushuoming_504cb0"),
                detail = Json.strOrNull(o, "ud_xiangqing_279c0f"),
                imageUrl = o.optJSONObject("ud_tupian_60d98e")?.let { Json.strOrNull(it, "url") },
                fileUrl = o.optJSONObject("ud_fujian_0be262")?.let { Json.strOrNull(it, "url") },
                createdAt = Json.strOrNull(o, "created_at"),
            )
        }
    }
}
