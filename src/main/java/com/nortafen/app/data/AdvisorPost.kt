package com.nortafen.app.data

/** A post by an advisor. */
data class AdvisorPost(
    val id: Long,
    val title: String,
    val summary: String,
    val date: String,
) {
    /**
     * A blank or whitespace-only title shows the placeholder instead.
     */
    val displayTitle: String get() = title.ifBlank { "(无标题)" }
}
