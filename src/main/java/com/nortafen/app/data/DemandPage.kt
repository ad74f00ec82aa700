package com.nortafen.app.data

/** 需求分页 */
data class DemandPage(
    val rows: List<Demand> = emptyList(),
    val total: Int = 0,
    val allCount: Int = 0,
    val statusCounts: Map<String, Int> = emptyMap(),
)
