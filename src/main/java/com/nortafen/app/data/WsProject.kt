/*
 * Holds one client cooperation project built from a JSONObject, with constructor defaults of empty
 * strings, zero or null for every field. The companion factory reads each key through the Json
 * helpers. The two derived properties add a fallback label and the days remaining until the due
 * date.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 客户合作项目 */
data class WsProject(
    val id: Long = 0,
    val name: String = "",
    val status: String = "",
    val category: String = "",
    val type: String = "",
    val priority: String = "",
    val progress: Int? = null,
    val start: String? = null,
    val due: String? = null,
    val done: String? = null,
    val client: String = "",
    val product: String = "",
    val note: String = "",
    val stage: String = ""
) {
    /**
     * A blank name falls back to the id, so id 7 with an empty name shows "项目 #7".
     */
    val displayName: String get() = name.ifBlank { "项目 #$id" }
    /**
     * Computed from due through Due.daysLeft on every read rather than stored, so the count
     * follows the moment it is read.
     */
    val daysToDue: Int? get() = Due.daysLeft(due)

    companion object {
        // o may be null. progress is read only when o is non-null and holds a non-null "progress",
        // so a missing value stays null rather than becoming a number. A blank status becomes
        // "进行中".
        fun from(o: JSONObject?): WsProject = WsProject(
            id = Json.long(o, "id"),
            name = Json.str(o, "name"),
            status = Json.str(o, "status").ifBlank { "进行中" },
            category = Json.str(o, "category"),
            type = Json.str(o, "type"),
            priority = Json.str(o, "priority"),
            progress = if (o != null && o.has("progress") && !o.isNull("progress")) Json.int(o, "progress") else null,
            start = Json.strOrNull(o, "start"),
            due = Json.strOrNull(o, "due"),
            done = Json.strOrNull(o, "done"),
            client = Json.str(o, "client"),
            product = Json.str(o, "product"),
            note = Json.str(o, "note"),
            stage = Json.str(o, "stage")
        )
    }
}
