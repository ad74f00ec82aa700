/*
 * Reads JSON fields leniently, returning a default instead of throwing. Numbers are read through
 * their string form, so numeric and quoted values both parse. The extension forms delegate to the
 * plain functions.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** Defensive JSON helpers — values may be string|number|null. */
internal object Json {
    fun str(o: JSONObject?, key: String): String {
        val s = o?.optString(key) ?: ""
        // optString renders a JSON null as the text "null", so that is mapped to empty.
        return if (s == "null") "" else s
    }
    fun strOrNull(o: JSONObject?, key: String): String? {
        if (o == null) return null
        val s = o.optString(key)
        return if (s.isNullOrBlank() || s == "null") null else s
    }
    fun long(o: JSONObject?, key: String): Long {
        if (o == null || !o.has(key) || o.isNull(key)) return 0L
        // For example, "12" gives 12, while "12.5" or "abc" give 0.
        return o.optString(key).toLongOrNull() ?: 0L
    }
    fun dblOrNull(o: JSONObject?, key: String): Double? {
        if (o == null || !o.has(key) || o.isNull(key)) return null
        return o.optString(key).toDoubleOrNull()
    }
    fun int(o: JSONObject?, key: String, def: Int = 0): Int {
        if (o == null || !o.has(key) || o.isNull(key)) return def
        return o.optString(key).toIntOrNull() ?: def
    }
    @JvmName("strOf") fun JSONObject?.str(key: String): String = str(this, key)
    @JvmName("strOrNullOf") fun JSONObject?.strOrNull(key: String): String? = strOrNull(this, key)
    @JvmName("longOf") fun JSONObject?.long(key: String): Long = long(this, key)
    @JvmName("dblOrNullOf") fun JSONObject?.dblOrNull(key: String): Double? = dblOrNull(this, key)
}
