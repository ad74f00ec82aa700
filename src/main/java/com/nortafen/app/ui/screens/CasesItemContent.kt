/*
 * Renders one case from the shared rows state as a ContentCard, filling sharePayload when shared
 * and passing a web address built from the case id to onOpenWeb.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.CaseHit
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads

/**
 * 案例卡片。
 */
@Composable
internal fun CasesItem(
    rows: MutableState<List<CaseHit>>,
    i: Int,
    sharePayload: MutableState<SharePayload?>,
    onOpenWeb: (String) -> Unit,
) {
    // i must be a valid index into rows.value, or this read throws.
    val hit = rows.value[i]
    ContentCard(
        title = hit.name,
        desc = hit.intro,
        cover = hit.cover,
        tag = hit.region,
        extra = "网页版详情 ›",
        onShare = { sharePayload.value = SharePayloads.caseItem(hit.id, hit.name, hit.intro) },
        onOpenWeb = { onOpenWeb("https://www.contentsite.example/case.html?id=${hit.id}") },
    )
}
