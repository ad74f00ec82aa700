/*
 * Sends one task's edited fields to ProjectWsApi.patchTask and maps the result onto caller-owned
 * Compose states. A successful save closes the edit target and bumps the retry counter, and any
 * failure puts an error text into actErr. The editing flag is reset in both cases.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.ApiException
import com.nortafen.app.data.ProjectWsApi
import com.nortafen.app.data.WsTask

/**
 * Saves the edited task fields; a non-blank reply from the API is treated as an error message.
 */
internal suspend fun saveTaskEffect(
    task: WsTask,
    pid: Long,
    status: String?,
    due: String?,
    priority: String?,
    hours: Double?,
    detail: String,
    aid: Long?,
    realStart: String?,
    realEnd: String?,
    startDate: String?,
    category: String?,
    editTask: MutableState<WsTask?>,
    retry: MutableState<Int>,
    actErr: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    runCatching {
        val err = ProjectWsApi.patchTask(
            projectId = pid, taskId = task.id,
            status = status,
            due = due,
            priority = priority,
            estimate = hours,
            detail = detail,
            assigneeId = aid,
            realStart = realStart,
            realEnd = realEnd,
            startDate = startDate,
            category = category,
        )
        // Throwing here routes a returned error text into onFailure, where it becomes the shown
        // error message.
        if (err.isNotBlank()) throw ApiException(err)
    }.fold(
        onSuccess = {
            setEditTask(editTask, null)
            setRetry(retry, getRetry(retry) + 1)
        },
        onFailure = { e -> setActErr(actErr, e.message ?: "保存失败，请稍后重试") },
    )
    // This runs after fold on both outcomes, so editing is cleared whether the save worked or not.
    setEditing(editing, false)
}
