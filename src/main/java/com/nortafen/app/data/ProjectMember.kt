package com.nortafen.app.data

import org.json.JSONObject

data class ProjectMember(
    val rowId: Long,
    val accountId: Long = 0,
    val username: String? = null,
    val phone: String? = null,
    val joinedAt: String? = null,
) {

    /** Whether this member row is the signed-in account. */
    val isMe: Boolean
        get() = accountId != 0L && accountId == Session.accountId()

    /** Phone masked for display. */
    val maskedPhone: String?
        get() = phone?.let { maskPhone(it) }

    /**
     * Name to show: the username; for your own row, the account you're
     * signed in with; otherwise the masked phone, then the row id.
     */
    val displayName: String
        get() {
            // Username wins whenever it is non-blank, even on your own row.
            if (!username.isNullOrBlank()) return username
            if (isMe) {
                val me = Session.account()
                // A false isNullOrBlank means both me and its displayName are non-null, so these
                // assertions cannot throw.
                if (!me?.displayName.isNullOrBlank()) return me!!.displayName!!
            }
            // Last resort is the row id, e.g. rowId 42 gives "成员 #42".
            return maskedPhone ?: "成员 #$rowId"
        }

    /**
     * Single character for the avatar. Guards against a name that is digits
     * (e.g. a bare phone) so the avatar shows 松 instead of a raw number.
     */
    val initial: String
        get() = displayName.trim().firstOrNull()
            ?.takeUnless { it.isDigit() || it == '+' }?.toString() ?: "松"

    /**
     * Small meta line under the name — phone + join date. Skips a phone that
     * is actually the digits-only display name, so the number is never shown
     * twice.
     */
    val subtitle: String
        get() {
            val parts = mutableListOf<String>()
            // With no phone on the row, fall back to the signed-in account's
            // phone for your own row.
            val phone = maskedPhone ?: if (isMe) Session.account()?.prettyPhone?.let { maskPhone(it) } else null
            // Skip a phone that is the digits-only display name → number shown twice.
            if (phone != null && !(displayName.length >= 7 && displayName.all { it.isDigit() })) parts.add("手机号 $phone")
            joinedAt?.let { parts.add("${Dates.day(it)} 加入") }
            // With neither a phone nor a join date this is an empty string.
            return parts.joinToString(" · ")
        }

    companion object {
        fun from(o: JSONObject): ProjectMember {
            // The account object may be absent. accountId and username come from it, not from the
            // member row.
            val account = o.optJSONObject("account")
            return ProjectMember(
                rowId = Json.long(o, "id"),
                accountId = Json.long(account, "id"),
                username = Json.strOrNull(account, "username"),
                phone = Json.strOrNull(o, "ud_shoujihao_7cd753"),
                joinedAt = Json.strOrNull(o, "created_at"),
            )
        }
    }
}
