/*
 * Maps one JSON order object to an immutable record: amounts, status and creation time come from
 * top-level keys, and the product name comes from a nested object.
 */
package com.nortafen.app.data

import org.json.JSONObject

data class LinkedOrder(
    val id: Long,
    val amount: Double? = null,
    val paid: Double? = null,
    val status: String = "",
    val productName: String = "",
    val createdAt: String? = null,
) {
    companion object {
        fun from(o: JSONObject): LinkedOrder {
            // optJSONObject yields null when the key is missing or is not an object, and that null
            // goes straight to Json.str.
            val prod = o.optJSONObject("ud_chanpinguanlix_2da7e1")
            return LinkedOrder(
                id = Json.long(o, "id"),
                amount = Json.dblOrNull(o, "ud_dingdanjine_6302b6"),
                paid = Json.dblOrNull(o, "ud_shifujine_dacb6b"),
                status = Json.str(o, "ud_dingdanzhuangtai_c8f20e"),
                productName = Json.str(prod, "chanpinmingcheng"),
                createdAt = Json.strOrNull(o, "created_at"),
            )
        }
    }
}
