/*
 * Models one version record read from a JSON object, with the update note converted from HTML to
 * plain text and a blank version string replaced by the record id for display.
 */
package com.nortafen.app.data

import org.json.JSONObject

data class ProjectVersion(
    val id: Long,
    val version: String = "",
    val note: String = "",
    val createdAt: String? = null,
) {

    /** Display version, falling back to the record id when blank. */
    val displayVersion: String get() = version.ifBlank { "版本 #$id" }

    companion object {
        /**
         * The note is stored already converted, so display code never sees the HTML.
         */
        fun from(o: JSONObject) = ProjectVersion(
            id = Json.long(o, "id"),
            version = Json.str(o, "ud_banbenhao_73f775"),
            note = HtmlText.plain(Json.str(o, "ud_banbengengxin_49b932")),
            createdAt = Json.strOrNull(o, "created_at"),
        )
    }
}
