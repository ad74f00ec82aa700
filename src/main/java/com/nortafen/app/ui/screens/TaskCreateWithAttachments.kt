/*
 * Creates a project task from the form states, then uploads each pending file as an attachment of
 * the new task. It finally clears the busy and attaching flags. Upload errors are swallowed per
 * file, so one bad file does not stop the rest, while cancellation always propagates.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.nowMillis
import kotlin.coroutines.cancellation.CancellationException

/**
 * Creates the task, then uploads the pending files to it. Failed uploads are skipped;
 * a failed creation is reported through [errState].
 */
internal suspend fun createTaskWithAttachments(
    projectId: Long,
    name: String,
    detailState: MutableState<String>,
    dueDaysState: MutableState<Int>,
    needConfirmState: MutableState<Boolean>,
    pendingState: MutableState<List<PickedFile>>,
    attachingState: MutableState<Boolean>,
    onCreated: () -> Unit,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        // The returned id ties every upload below to this new task.
        val taskId = NortafenApi.createProjectTask(
            projectId,
            name,
            detailState.value,
            "任务",
            dueDaysState.value,
            needConfirmState.value,
        )
        if (pendingState.value.isNotEmpty()) {
            attachingState.value = true
            pendingState.value.forEachIndexed { i, f ->
                runCatching {
                    // A blank type is treated as JPEG. Any type containing png in any case gets a
                    // png extension, otherwise jpg; for example, image/PNG gives .png.
                    val mime = f.mimeType.ifBlank { "image/jpeg" }
                    val ext = if (mime.contains("png", ignoreCase = true)) "png" else "jpg"
                    // The index keeps names distinct when files share a millisecond.
                    NortafenApi.uploadTaskAttachment(
                        taskId,
                        projectId,
                        f.bytes,
                        "附件-${nowMillis()}-${i}.$ext",
                        mime,
                    )
                }.onFailure { if (it is CancellationException) throw it }
            }
            attachingState.value = false
        }
    }
        .onSuccess { onCreated() }
        .onFailure { e ->
            if (e is CancellationException) {
                // Flags are cleared here because the rethrow skips the resets at the end.
                busyState.value = false
                attachingState.value = false
                throw e
            }
            // onCreated is not called on this path.
            errState.value = e.message ?: "创建失败"
        }
    // Reached after success or a reported failure.
    busyState.value = false
    attachingState.value = false
}
