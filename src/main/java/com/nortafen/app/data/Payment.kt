/*
 * Holds one transaction read from a JSON object, with success derived from its status text.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 一条交易记录。 */
data class Payment(
    val id: Long, val status: String, val type: String,
    val amount: Double?, val transactionId: String?, val createdAt: String?,
) {
    /**
     * Uppercasing makes the substring match case-insensitive, so "success" and "PAYMENT_SUCCESS"
     * both count.
     */
    val successful: Boolean get() = status.uppercase().contains("SUCCESS")

    companion object {
        // The amount comes from grand_total_value, and the amount, transaction id and creation
        // time may be null.
        fun from(o: JSONObject) = Payment(
            id = Json.long(o, "id"), status = Json.str(o, "status"), type = Json.str(o, "type"),
            amount = Json.dblOrNull(o, "grand_total_value"), transactionId = Json.strOrNull(o, "transaction_id"),
            createdAt = Json.strOrNull(o, "created_at"),
        )
    }
}
