/*
 * Persists chat turns as one JSON array string under a single key-value entry; load rebuilds the
 * turns and yields an empty list when the entry is missing, blank or unparsable.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.KeyValueStore

/**
 * AI 对话本地持久化。上限 [MAX] 条，超限丢最早的。
 */
object AiChatHistory {

    private const val PREF = "ai_chat"
    private const val KEY = "history_v1"
    private const val MAX = 60

    fun load(): List<ChatTurn> = runCatching {
        val s = KeyValueStore.getString(PREF, KEY)
        if (s.isNullOrBlank()) return emptyList()
        val arr = JSONArray(s)
        val out = ArrayList<ChatTurn>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("t")
            // Turns with blank text are dropped, so they never come back after a save.
            if (text.isBlank()) continue
            out += ChatTurn(o.optBoolean("u"), text, o.optLong("at"))
        }
        out
    }.getOrDefault(emptyList())

    fun save(turns: List<ChatTurn>) {
        runCatching {
            val arr = JSONArray()
            // Only the newest MAX turns are written, e.g. 75 turns keep the last 60.
            turns.takeLast(MAX).forEach {
                arr.put(JSONObject().put("u", it.fromUser).put("t", it.text).put("at", it.at))
            }
            KeyValueStore.putString(PREF, KEY, arr.toString())
        }
    }

    fun clear() {
        runCatching { KeyValueStore.remove(PREF, KEY) }
    }
}
