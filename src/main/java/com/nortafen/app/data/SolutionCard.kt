package com.nortafen.app.data

/** 行业解决方案卡片。 */
data class SolutionCard(
    val cat: String,
    val title: String,
    val desc: String,
    val imageUrl: String?
)
