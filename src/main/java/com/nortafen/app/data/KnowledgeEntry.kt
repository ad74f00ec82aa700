package com.nortafen.app.data

/**
 * Knowledge record pairing service text with alias, material, step and pitfall lists; updated has
 * a preset default.
 */
data class KnowledgeEntry(
    val id: String, val agentId: String, val service: String,
    val aliases: List<String>, val materials: List<String>, val steps: List<String>,
    val cycle: String, val pitfalls: List<String>, val updated: String = "2026-11-21"
)
