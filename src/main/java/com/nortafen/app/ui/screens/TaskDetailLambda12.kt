package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import kotlinx.coroutines.CoroutineScope

/**
 * Click callback; forwards the captured scope, states, task id and task to [taskDetailLambda12Body].
 */
class TaskDetailLambda12(
    private val scope: CoroutineScope,
    private val retryState: MutableState<*>?,
    private val errState: MutableState<*>?,
    private val taskId: Long,
    private val task: NortafenApi.TaskFull?,
    private val extraState: MutableState<*>?,
) : () -> Unit {
    /**
     * Passes everything through as captured; the task may still be null when the click fires.
     */
    override fun invoke() = taskDetailLambda12Body(scope, retryState, errState, taskId, task, extraState)
}
