/*
 * Renders one solution as a ContentCard whose web action passes the solution id to onOpenSolution.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import com.nortafen.app.data.SolutionHit

/**
 * 方案卡片。
 */
@Composable
internal fun SolutionsItem(
    shown: List<SolutionHit>,
    i: Int,
    onOpenSolution: (Long) -> Unit,
) {
    // i must index into shown, or this read throws.
    val hit = shown[i]
    ContentCard(
        title = hit.name,
        desc = hit.intro,
        cover = hit.cover,
        tag = hit.category,
        extra = "网页版详情 ›",
        onOpenWeb = { onOpenSolution(hit.id) },
    )
}
