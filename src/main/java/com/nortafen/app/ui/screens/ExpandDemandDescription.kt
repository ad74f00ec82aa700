/*
 * Asks the AI concierge for a description draft and reports the result only through the passed-in
 * states.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.AiConcierge
import com.nortafen.app.data.Session

/** Lets the AI concierge fill in the description from the demand name and category. */
internal suspend fun expandDemandDescription(
    name: String,
    catState: MutableState<String>,
    descState: MutableState<String>,
    aiHintState: MutableState<String>,
    expandingState: MutableState<Boolean>,
) {
    // Any exception becomes a null draft, so it takes the same hint path as a blank reply.
    val draft = try {
        AiConcierge.expandDemand(name, catState.value, descState.value)
    } catch (e: Exception) {
        null
    }
    if (!draft.isNullOrBlank()) {
        descState.value = draft.trim()
        aiHintState.value = "已按需求名称与分类生成，可自行修改"
    } else {
        // With no session token the hint asks for login; otherwise it suggests trying later.
        aiHintState.value = if (Session.token() == null) "AI 补全需要先登录" else "AI 暂时没写出来，稍后再试"
    }
    // Reached on success and failure alike, after the other states are set.
    expandingState.value = false
}
