/*
 * Models one task and its comments as an immutable value built from a JSON object by the
 * companion's from, which reads each field through Json helpers and nested list parsers. The
 * computed properties derive display text, state flags and overdue days from the stored fields, so
 * they always reflect the parsed data.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 任务（含评论）。 */
data class WsTask(
    val id: Long = 0L,
    val name: String = "",
    val detail: String = "",
    val status: String = "",
    val due: String? = null,
    val start: String? = null,
    val realStart: String? = null,
    val realEnd: String? = null,
    val hours: Double? = null,
    val realHours: Double? = null,
    val priority: String = "",
    val tags: List<String> = emptyList(),
    val category: String = "",
    val assigneeId: Long? = null,
    val assigneeName: String = "",
    val ownerId: Long? = null,
    val canEdit: Boolean = true,
    val stageId: Long? = null,
    val stageName: String = "",
    val attachUrl: String = "",
    val attachName: String = "",
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val comments: List<WsComment> = emptyList(),
) {
    /**
     * A blank name, including whitespace only, falls back to the id, so id 42 shows as "任务 #42".
     */
    val displayName: String get() = if (name.isBlank()) "任务 #$id" else name
    /**
     * Both flags use substring matching rather than equality, so a status that contains both
     * literals sets both flags.
     */
    val done: Boolean get() = status.contains("已完成")
    val doing: Boolean get() = status.contains("进行中")
    /**
     * Only a negative day count is kept, with its sign flipped, so -3 becomes 3 overdue days,
     * while zero, positive or null gives null.
     */
    val overdueDays: Int? get() = Due.daysLeft(due)?.takeIf { it < 0 }?.let { -it }

    companion object {
        /**
         * Blank status becomes "待开始", which leaves both done and doing false. The ids are null
         * only when their key is absent or JSON null, and canEdit falls back to true in both
         * cases.
         */
        fun from(o: JSONObject) = WsTask(
            id = Json.long(o, "id"),
            name = Json.str(o, "name"),
            detail = Json.str(o, "detail"),
            status = Json.str(o, "status").ifBlank { "待开始" },
            due = Json.strOrNull(o, "due"),
            start = Json.strOrNull(o, "start"),
            realStart = Json.strOrNull(o, "realStart"),
            realEnd = Json.strOrNull(o, "realEnd"),
            hours = Json.dblOrNull(o, "hours"),
            realHours = Json.dblOrNull(o, "realHours"),
            priority = Json.str(o, "priority"),
            tags = o.stringList("tags"),
            category = Json.str(o, "category"),
            assigneeId = if (o.has("assigneeId") && !o.isNull("assigneeId")) Json.long(o, "assigneeId") else null,
            ownerId = if (o.has("ownerId") && !o.isNull("ownerId")) Json.long(o, "ownerId") else null,
            canEdit = if (o.has("canEdit") && !o.isNull("canEdit")) o.optBoolean("canEdit", true) else true,
            assigneeName = Json.str(o, "assigneeName"),
            stageId = if (o.has("stageId") && !o.isNull("stageId")) Json.long(o, "stageId") else null,
            stageName = Json.str(o, "stageName"),
            attachUrl = Json.str(o.optJSONObject("attach"), "url"),
            attachName = Json.str(o.optJSONObject("attach"), "name"),
            createdAt = Json.strOrNull(o, "createdAt"),
            updatedAt = Json.strOrNull(o, "updatedAt"),
            comments = o.listOf("comments") { WsComment.from(it) },
        )
    }
}
