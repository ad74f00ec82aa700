/*
 * Helpers for reading detail JSON: masking a phone number and turning a JSON array of objects into
 * a typed list.
 */
package com.nortafen.app.data

import org.json.JSONObject

internal fun maskPhone(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    return when {
        // Only the digits are kept, e.g. "138-1234-5678" gives 138****5678.
        digits.length >= 7 -> digits.take(3) + "****" + digits.takeLast(4)
        digits.length >= 4 -> "****" + digits.takeLast(4)
        else -> raw
    }
}

internal fun <T> list(o: JSONObject, key: String, map: (JSONObject) -> T): List<T> {
    val array = o.optJSONArray(key) ?: return emptyList()
    return buildList(array.length()) {
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped.
            array.optJSONObject(i)?.let { add(map(it)) }
        }
    }
}
