package com.nortafen.app.data

import com.nortafen.app.data.Json.long
import com.nortafen.app.data.Json.str
import com.nortafen.app.data.Json.strOrNull
import org.json.JSONObject

data class WsComment(
    val id: Long = 0,
    val at: String? = null,
    val by: String = "",
    val content: String = "",
    /** null when the response carries no taskId; otherwise the task the comment belongs to. */
    val taskId: Long? = null
) {
    /** Display author, falling back to "匿名" when [by] is blank. */
    val author: String get() = by.ifBlank { "匿名" }

    companion object {
        /**
         * taskId is read only when the key is present and not JSON null. Otherwise it stays null
         * instead of going through long.
         */
        fun from(o: JSONObject) = WsComment(
            id = o.long("id"),
            at = o.strOrNull("at"),
            by = o.str("by"),
            content = o.str("content"),
            taskId = if (o.has("taskId") && !o.isNull("taskId")) o.long("taskId") else null
        )
    }
}
