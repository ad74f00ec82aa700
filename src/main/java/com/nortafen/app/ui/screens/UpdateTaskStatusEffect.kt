package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.nortafen.app.data.NortafenApi

/**
 * Toggles the task's done status; reloads on success, reports an error otherwise, then clears the updating flag.
 */
internal suspend fun updateTaskStatusEffect(
    taskId: Long,
    full: NortafenApi.TaskFull,
    retry: MutableState<Int>,
    actErr: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    runCatching {
        // Sends the inverse of the loaded done flag, so the toggle follows the snapshot in full,
        // not the server's current value.
        NortafenApi.updateProjectTaskStatus(taskId, !full.done)
    }.fold(
        onSuccess = { setRetry(retry, getRetry(retry) + 1) },
        onFailure = { e ->
            if (e is CancellationException) throw e
            setActErr(actErr, e.message ?: "操作失败，请稍后重试")
        },
    )
    // This is reached on success and failure alike, so the updating flag does not stay set once the request completes.
    setUpdating(updating, false)
}
