/*
 * Uploads a picked file as a task attachment, then reloads the task's attachment list, reporting
 * progress and errors through caller-owned Compose state. The uploading flag is raised and the
 * error cleared before the request, and the flag is lowered after the attempt finishes.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.stampMmddHhmm
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun uploadPickedFile(
    task: MutableState<NortafenApi.TaskFull?>,
    taskId: Long,
    file: PickedFile,
    uploading: MutableState<Boolean>,
    upErr: MutableState<String>,
    attachments: MutableState<List<NortafenApi.TaskAttachment>>,
) {
    uploading.value = true
    upErr.value = ""
    runCatching {
        // A blank type falls back to image/jpeg, giving extension "jpg"; "image/png" gives "png".
        val mime = file.mimeType.ifBlank { "image/jpeg" }
        val ext = when {
            mime.contains("png", true) -> "png"
            mime.contains("webp", true) -> "webp"
            else -> "jpg"
        }
        val stamp = stampMmddHhmm()
        NortafenApi.uploadTaskAttachment(
            taskId,
            task.value?.projectId ?: 0L,
            file.bytes,
            "附件-$stamp.$ext",
            mime,
        )
    }.onSuccess {
        // A failed refresh keeps the current attachment list.
        val refreshed = runCatching { NortafenApi.fetchTaskAttachments(taskId) }
        // runCatching also traps CancellationException, so it is rethrown to keep cancellation
        // working, lowering the flag first because the final reset is skipped.
        refreshed.onFailure { if (it is CancellationException) { uploading.value = false; throw it } }
        attachments.value = refreshed.getOrDefault(attachments.value)
    }.onFailure {
        if (it is CancellationException) { uploading.value = false; throw it }
        // An exception without a message shows the fixed fallback text.
        upErr.value = it.message ?: "上传失败"
    }
    // Upload failures are caught here, so the flag is cleared after both outcomes.
    uploading.value = false
}
