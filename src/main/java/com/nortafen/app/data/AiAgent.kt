/*
 * Describes one AI agent with its display fields, category ids and keywords, and flags the planner
 * by id.
 */
package com.nortafen.app.data

data class AiAgent(
    val id: String,
    val name: String,
    val short: String,
    val color: Long,
    val scope: String,
    val categoryIds: List<Long> = emptyList(),
    val keywords: List<String> = emptyList(),
) {
    val isPlanner: Boolean get() = id == "planner"
}
