/*
 * Holds one project comment. from() builds it from a JSON object's id, content, nickname and
 * created_at fields, and a missing created_at stays optional.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 团队项目评论 */
data class ProjectComment(
    val id: Long,
    val content: String = "",                  // ud_pinglunneirong_d9c5df
    val nickname: String = "",                 // ud_nicheng_8c3840 (发表人)
    val createdAt: String? = null,
) {
    companion object {
        fun from(o: JSONObject) = ProjectComment(
            id = Json.long(o, "id"),
            content = Json.str(o, "ud_pinglunneirong_d9c5df"),
            nickname = Json.str(o, "ud_nicheng_8c3840"),
            createdAt = Json.strOrNull(o, "created_at"),
        )
    }
}
