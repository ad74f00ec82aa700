package com.nortafen.app.data

import com.nortafen.app.data.Json.long
import com.nortafen.app.data.Json.str
import com.nortafen.app.data.Json.strOrNull
import org.json.JSONObject

/** The signed-in account. */
data class Account(
    val id: Long,
    val username: String,
    val email: String? = null,
    val phone: String? = null,
) {
    /**
     * Strip the "+86" country code so a phone number reads clean.
     * Returns null when there's nothing left to show.
     */
    val prettyPhone: String? get() = phone?.removePrefix("+86")?.takeIf { it.isNotBlank() }

    /**
     * Best-effort human-facing name.
     * Order: prefer a real-looking username, else surface phone, else email, else a placeholder.
     */
    val displayName: String get() {
        val u = username.trim()
        return when {
            // A blank username falls back to phone, then email, then a placeholder.
            u.isEmpty() -> prettyPhone ?: email ?: "用户"
            // Only a "+86" prefix followed by at least 11 more characters is stripped; shorter
            // usernames keep it.
            u.startsWith("+86") && u.length >= 14 -> u.removePrefix("+86")
            else -> u
        }
    }

    /** First character used as the avatar initial; digits and '+' fall back to a placeholder. */
    val initial: String get() {
        val name = displayName.trim()
        return name.firstOrNull()?.takeUnless { it.isDigit() || it == '+' }?.toString() ?: "松"
    }

    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("username", username)
        // Blank email and phone are omitted rather than written as empty strings.
        if (!email.isNullOrBlank()) put("email", email)
        if (!phone.isNullOrBlank()) put("phone", phone)
    }.toString()

    companion object {
        fun fromJson(raw: String?): Account? {
            // Any parse failure yields null instead of throwing.
            if (raw.isNullOrBlank()) return null
            return try {
                val o = JSONObject(raw)
                val accountId = o.long("id")
                // An id of 0 means no usable account, so null is returned.
                if (accountId == 0L) return null
                Account(
                    id = accountId,
                    username = o.str("username"),
                    email = o.strOrNull("email"),
                    phone = o.strOrNull("phone"),
                )
            } catch (_: Exception) { null }
        }
    }
}
