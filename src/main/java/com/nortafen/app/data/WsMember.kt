/*
 * Holds one workspace member parsed from JSON by from, with displayName falling back to an account
 * or row number when the name is blank.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 工作空间成员。 */
data class WsMember(
    val id: Long = 0,
    val accountId: Long? = null,
    val name: String = "",
    val phone: String = "",
    val role: String = "member",
    val roleLabel: String = "成员",
    val isMe: Boolean = false,
) {
    /**
     * The fallback prefers accountId over id, so accountId null and id 3 give 账号 3.
     */
    val displayName: String get() = name.ifBlank { "账号 ${accountId ?: id}" }

    companion object {
        /**
         * Blank role and roleLabel fall back to the same values as the constructor defaults, and a
         * missing isMe reads as false.
         */
        fun from(o: JSONObject): WsMember = WsMember(
            id = Json.long(o, "id"),
            accountId = if (o.has("accountId") && !o.isNull("accountId")) Json.long(o, "accountId") else null,
            name = Json.str(o, "name"),
            phone = Json.str(o, "phone"),
            role = Json.str(o, "role").ifBlank { "member" },
            roleLabel = Json.str(o, "roleLabel").ifBlank { "成员" },
            isMe = o.optBoolean("isMe"),
        )
    }
}
