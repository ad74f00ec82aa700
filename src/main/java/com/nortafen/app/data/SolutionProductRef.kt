/*
 * Refers to a product linked from a solution, with an optional cover.
 */
package com.nortafen.app.data

data class SolutionProductRef(
    val id: Long,
    val name: String,
    val intro: String,
    val cover: String?,
)
