/*
 * Holds one workspace file record, built from a JSONObject by from, with displayName giving a
 * fallback label when the name is blank.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 工作空间文件。 */
data class WsFile(
    val id: Long = 0,
    val name: String = "",
    val url: String = "",
    val sizeLabel: String = "",
    val status: String = "",
    val note: String = "",
    val taskId: Long? = null,
    val at: String? = null,
    val confirmedAt: String? = null,
) {
    /**
     * A blank or whitespace-only name falls back to the id, so id 7 shows as 文件 #7.
     */
    val displayName: String get() = name.ifBlank { "文件 #$id" }

    companion object {
        /**
         * taskId stays null unless the key exists and is not JSON null.
         */
        fun from(o: JSONObject): WsFile = WsFile(
            id = Json.long(o, "id"),
            name = Json.str(o, "name"),
            url = Json.str(o, "url"),
            sizeLabel = Json.str(o, "sizeLabel"),
            status = Json.str(o, "status"),
            note = Json.str(o, "note"),
            taskId = if (o.has("taskId") && !o.isNull("taskId")) Json.long(o, "taskId") else null,
            at = Json.strOrNull(o, "at"),
            confirmedAt = Json.strOrNull(o, "confirmedAt"),
        )
    }
}
