/*
 * Holds the current account's workspace session, its role and permission flags, parsed from a
 * possibly null JSONObject, with roleLabel mapping the role string to a display label.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 工作空间会话：当前账号的角色 + 各权限开关。 */
data class WsMe(
    val accountId: Long = 0,
    val name: String = "",
    val role: String = "member", // team / client / member
    val isClient: Boolean = false,
    val canCreateTask: Boolean = false,
    val canUpload: Boolean = false,
    val canInvite: Boolean = false,
    val canManageMembers: Boolean = false,
    val canEditTask: Boolean = false,
) {
    /**
     * Any role other than client or team, including unexpected strings, shows as 成员.
     */
    val roleLabel: String
        get() = when (role) {
            "client" -> "客户"
            "team" -> "我方"
            else -> "成员"
        }

    companion object {
        /**
         * When o is null, every flag becomes false through the safe call, and a blank role becomes
         * member, so roleLabel then yields 成员; optBoolean also gives false for a missing key.
         */
        fun from(o: JSONObject?): WsMe = WsMe(
            accountId = Json.long(o, "accountId"),
            name = Json.str(o, "name"),
            role = Json.str(o, "role").ifBlank { "member" },
            isClient = o?.optBoolean("isClient") ?: false,
            canCreateTask = o?.optBoolean("canCreateTask") ?: false,
            canUpload = o?.optBoolean("canUpload") ?: false,
            canInvite = o?.optBoolean("canInvite") ?: false,
            canManageMembers = o?.optBoolean("canManageMembers") ?: false,
            canEditTask = o?.optBoolean("canEditTask") ?: false,
        )
    }
}
