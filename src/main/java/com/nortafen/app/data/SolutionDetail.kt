/*
 * Holds the full content of one solution page: text, tag and point lists, four card groups, linked
 * products and cases, and media links.
 */
package com.nortafen.app.data

/**
 * Only cover, category and archImage may be null; every other text or URL field is a non-null
 * string.
 */
data class SolutionDetail(
    val id: Long,
    val name: String,
    val intro: String,
    val tags: List<String>,
    val cover: String?,
    val category: String?,
    val points: List<String>,
    val bannerText: String,
    val pains: List<SolutionCard>,
    val gains: List<SolutionCard>,
    val values: List<SolutionCard>,
    val specs: List<SolutionCard>,
    val products: List<SolutionProductRef>,
    val cases: List<SolutionCaseRef>,
    val archImage: String?,
    val archIntro: String,
    val docUrl: String,
    val videoUrl: String,
)
