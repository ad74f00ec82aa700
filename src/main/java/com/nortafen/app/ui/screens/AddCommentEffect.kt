/*
 * Sends a task comment through ProjectWsApi and writes the outcome into caller-owned Compose
 * states. Success clears the comment target and bumps the retry count; failure leaves an error
 * text.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.ProjectWsApi
import com.nortafen.app.data.WsTask

/**
 * Posts a comment on the given task; closes the comment target and reloads on success.
 */
internal suspend fun addCommentEffect(
    body: String,
    commentTask: WsTask,
    taskState: MutableState<NortafenApi.TaskFull?>,
    commentFor: MutableState<WsTask?>,
    retry: MutableState<Int>,
    actErr: MutableState<String>,
) {
    // Any exception thrown in this block, including one from getFullTask, ends up in onFailure.
    runCatching {
        val taskFlow = getFullTask(taskState)
        // With no loaded task, the project id falls back to 0L.
        val projId = taskFlow?.projectId ?: 0L
        ProjectWsApi.addComment(projId, body, commentTask.id)
    }.fold(
        onSuccess = {
            setCommentFor(commentFor, null)
            setRetry(retry, getRetry(retry) + 1)
        },
        onFailure = { e -> setActErr(actErr, e.message ?: "评论失败，请稍后重试") },
    )
}
