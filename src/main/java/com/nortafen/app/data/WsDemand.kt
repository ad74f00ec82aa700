package com.nortafen.app.data

import com.nortafen.app.data.Json.long
import com.nortafen.app.data.Json.str
import com.nortafen.app.data.Json.strOrNull
import org.json.JSONObject

/** A project-demand summary (name + status + created time). */
data class WsDemand(
    val id: Long = 0,
    val name: String = "",
    val status: String = "",       // raw status code
    val statusLabel: String = "",  // display label (fallback to [status])
    val createdAt: String? = null
) {
    /** "需求 #id" when unnamed. */
    val displayName: String get() = if (name.isBlank()) "需求 #$id" else name
    /** Display label, falling back to the raw status code. */
    val label: String get() = if (statusLabel.isBlank()) status else statusLabel
    /**
     * Example: id 42 with a blank name displays as "需求 #42". A blank statusLabel makes label show
     * the raw status code.
     */
    companion object {
        fun from(o: JSONObject) = WsDemand(
            id = o.long("id"),
            name = o.str("name"),
            status = o.str("status"),
            statusLabel = o.str("statusLabel"),
            createdAt = o.strOrNull("createdAt")
        )
    }
}
