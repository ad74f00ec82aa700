/*
 * Sends a new demand through NortafenApi. It then writes either the returned id or an error
 * message into the caller's states.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.NortafenApi

/** Posts the demand and surfaces either the new id or a friendly error. */
internal suspend fun submitDemand(
    name: String,
    description: String,
    person: String,
    phone: String,
    catState: MutableState<String>,
    budgetState: MutableState<String>,
    whenTextState: MutableState<String>,
    doneIdState: MutableState<Long>,
    errorState: MutableState<String>,
    submittingState: MutableState<Boolean>,
) {
    try {
        // A blank budget or time text is sent as null. Only the time text is trimmed first, so a
        // budget of " 500" goes out unchanged.
        val id = NortafenApi.createDemand(
            name,
            catState.value,
            description,
            person,
            phone,
            budgetState.value.takeIf { it.isNotBlank() },
            whenTextState.value.trim().takeIf { it.isNotBlank() },
        )
        doneIdState.value = id
    } catch (e: Exception) {
        // Uses the generic text only when the exception carries no message.
        errorState.value = e.message ?: "提交失败，请稍后重试"
    } finally {
        // Clears the submitting flag whether the call succeeded or threw.
        submittingState.value = false
    }
}
