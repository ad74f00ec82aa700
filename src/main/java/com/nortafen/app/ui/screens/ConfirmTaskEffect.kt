package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi

/**
 * Confirms the task; reloads on success, reports an error otherwise, then clears the updating flag.
 */
internal suspend fun confirmTaskEffect(
    taskId: Long,
    retry: MutableState<Int>,
    actErr: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    // A false reply is treated as a refusal: the error is shown and no reload is triggered.
    runCatching { NortafenApi.confirmTask(taskId) } .fold(
        onSuccess = { ok ->
            if (ok) setRetry(retry, getRetry(retry) + 1)
            else setActErr(actErr, "确认没生效（可能没有该任务的权限）")
        },
        onFailure = { e -> setActErr(actErr, e.message ?: "确认失败，请稍后重试") },
    )
    // This runs after both outcomes because runCatching absorbs the failure, so the updating flag
    // is always cleared.
    setUpdating(updating, false)
}
