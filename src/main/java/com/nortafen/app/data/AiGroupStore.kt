/*
 * Stores group chat turns per scope key, each scope as its own JSON array string entry; scopeOf
 * builds the key, and callers pass the same scope to load, save and clear. Save keeps the last MAX
 * turns, and load skips entries with blank text and reads attachments back through
 * AiAttachment.listFrom.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.KeyValueStore

/**
 * 群聊历史本地持久化，按 Profile（没有则账号）各自一份，只存本地。上限 [MAX] 条。
 */
object AiGroupStore {

    private const val PREF = "ai_group"
    private const val MAX = 120

    /** 当前作用域 key：Profile 优先；无 Profile 退回账号；都没有给 guest 兜底。 */
    fun scopeOf(profileId: Long, accountId: Long): String = when {
        // For example profile 7 with account 3 gives "p7", profile 0 with account 3 gives "a3",
        // and both non-positive give "guest".
        profileId > 0 -> "p$profileId"
        accountId > 0 -> "a$accountId"
        else -> "guest"
    }

    fun load(scope: String): List<GroupTurn> = runCatching {
        val s = KeyValueStore.getString(PREF, scope)
        if (s.isNullOrBlank()) return emptyList()
        val arr = JSONArray(s)
        val out = ArrayList<GroupTurn>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("t")
            if (text.isBlank()) continue
            out += GroupTurn(o.optBoolean("u"), text, o.optString("a"), o.optBoolean("s"), o.optLong("at"),
                attachments = AiAttachment.listFrom(o))
        }
        out
    }.getOrDefault(emptyList())

    fun save(scope: String, turns: List<GroupTurn>) {
        runCatching {
            val arr = JSONArray()
            turns.takeLast(MAX).forEach {
                val obj = JSONObject().put("u", it.fromUser).put("t", it.text)
                    .put("a", it.agentId).put("s", it.system).put("at", it.at)
                // The "att" key is left out when there are no attachments; listFrom then returns
                // an empty list on load.
                if (it.attachments.isNotEmpty()) obj.put("att", AiAttachment.listToJson(it.attachments))
                arr.put(obj)
            }
            KeyValueStore.putString(PREF, scope, arr.toString())
        }
    }

    fun clear(scope: String) {
        runCatching { KeyValueStore.remove(PREF, scope) }
    }
}
