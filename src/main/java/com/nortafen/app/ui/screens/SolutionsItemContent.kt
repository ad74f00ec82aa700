package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import com.nortafen.app.data.SolutionHit

/**
 * 方案卡片。
 */
@Composable
private fun SolutionsItem(
    shown: List<SolutionHit>,
    i: Int,
    onOpenSolution: (Long) -> Unit,
) {
    // i must index shown. Opening passes the solution id, not a URL.
    val hit = shown[i]
    ContentCard(
        title = hit.name,
        intro = hit.intro,
        cover = hit.cover,
        region = hit.category,
        actionText = "网页版详情 ›",
        onOpen = { onOpenSolution(hit.id) },
    )
}
