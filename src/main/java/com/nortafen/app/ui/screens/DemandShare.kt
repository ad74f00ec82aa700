package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.DemandDetail
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads

// Only the owner's demands get a share link; without one the plain demand payload is shared.
internal suspend fun shareDemand(
    detail: DemandDetail,
    sharePayload: MutableState<SharePayload?>,
    shareBusy: MutableState<Boolean>
) {
    val shareLink = if (detail.mine) NortafenApi.createSolutionShareLink(detail.id) else null
    // A blank link is treated like a missing one and falls back to the plain demand payload.
    sharePayload.value = if (shareLink.isNullOrBlank()) {
        SharePayloads.demand(detail.id, detail.displayTitle, detail.descHtml)
    } else {
        SharePayloads.demandShare(detail.id, detail.displayTitle, shareLink)
    }
    // Reset only after the payload is assigned, whichever branch ran.
    shareBusy.value = false
}
