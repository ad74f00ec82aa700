/*
 * Describes a planner profile whose fields all have defaults, so an empty instance can be built.
 */
package com.nortafen.app.data

data class Planner(
    val id: Long = 0, val name: String = "", val title: String = "", val company: String = "",
    val phone: String? = null, val weixin: String? = null,
    val avatarUrl: String? = null, val wechatQrUrl: String? = null,
    val score: Int? = null, val goodRate: Double? = null, val deals: Int? = null,
    val intro: String = "",
) {
    /**
     * Falls back to a fixed label when name is empty or whitespace-only.
     */
    val displayName: String get() = name.ifBlank { "企服规划师" }
}
