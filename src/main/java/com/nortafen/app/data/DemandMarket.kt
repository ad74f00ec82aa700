package com.nortafen.app.data

/** 需求市场列表（行 + 总数与各状态计数） */
data class DemandMarket(
    val rows: List<Demand> = emptyList(),
    val total: Int = 0,
    val publicCount: Int = 0,
    val doingCount: Int = 0,
    val doneCount: Int = 0,
)
