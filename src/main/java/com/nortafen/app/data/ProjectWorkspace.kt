/*
 * Reads a JSON array under a key into a Kotlin list, giving an empty list when the key holds no
 * array.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// JSON helpers
// ---------------------------------------------------------------------------

fun <T> JSONObject.listOf(key: String, map: (JSONObject) -> T): List<T> {
    val arr: JSONArray = optJSONArray(key) ?: return emptyList()
    val out = ArrayList<T>()
    for (i in 0 until arr.length()) {
        // Non-object elements are skipped, so the list may be shorter than the array.
        arr.optJSONObject(i)?.let { out.add(map(it)) }
    }
    return out
}

fun JSONObject.stringList(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    val out = ArrayList<String>()
    for (i in 0 until arr.length()) {
        // Null and blank entries are dropped, e.g. ["a", null, " "] gives ["a"].
        val s = if (arr.isNull(i)) "" else (arr.optString(i) ?: "")
        if (s.isNotBlank()) out.add(s)
    }
    return out
}
