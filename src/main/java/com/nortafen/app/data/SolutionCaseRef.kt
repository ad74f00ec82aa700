package com.nortafen.app.data

/** 方案关联的案例引用（id/名称/介绍/配图）。 */
data class SolutionCaseRef(
    val id: Long,
    val name: String,
    val intro: String,
    val cover: String?
)
