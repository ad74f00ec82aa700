/*
 * Holds one progress node of a project, built from a JSONObject by the companion factory. done and
 * doing come from substring checks on the state text. awaitingMe combines the two confirmation
 * flags with done.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 项目进度节点 */
data class WsStage(
    val id: Long = 0,
    val name: String = "",
    val state: String = "",          // 进行中 / 已完成 / 已确认
    val needConfirm: Boolean = false,
    val confirmed: Boolean = false,
    val desc: String = "",
    val detail: String = "",
    val fileUrl: String = "",
    val fileName: String = "",
    val imageUrl: String = "",
    val at: String? = null,
    val order: Int? = null
) {
    val displayName: String get() = name.ifBlank { "节点 #$id" }
    /**
     * These are substring tests, so a state containing both "进行中" and "已完成" makes done and doing
     * true at once.
     */
    val done: Boolean get() = state.contains("已完成") || state.contains("已确认")
    val doing: Boolean get() = state.contains("进行中")
    /** 待我确认：需要确认、尚未确认且尚未完成 */
    val awaitingMe: Boolean get() = needConfirm && !confirmed && !done

    companion object {
        /**
         * Unlike WsProject.from, o must be non-null here. optBoolean gives false for absent keys,
         * so both confirmation flags default to false. order stays null unless its key is present
         * and non-null.
         */
        fun from(o: JSONObject): WsStage = WsStage(
            id = Json.long(o, "id"),
            name = Json.str(o, "name"),
            state = Json.str(o, "state"),
            needConfirm = o.optBoolean("needConfirm"),
            confirmed = o.optBoolean("confirmed"),
            desc = Json.str(o, "desc"),
            detail = Json.str(o, "detail"),
            fileUrl = Json.str(o, "fileUrl"),
            fileName = Json.str(o, "fileName"),
            imageUrl = Json.str(o, "imageUrl"),
            at = Json.strOrNull(o, "at"),
            order = if (o.has("order") && !o.isNull("order")) Json.int(o, "order") else null
        )
    }
}
