/*
 * Wraps the done/undone toggle click as a function object that flips the loaded task's done state
 * in a coroutine, behind a busy flag.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click callback; forwards the captured scope, states, task id and task to [launchTaskStatusToggle].
 */
class ToggleTaskStatusAction(
    private val scope: CoroutineScope,
    private val retryState: MutableState<Int>,
    private val errState: MutableState<String>,
    private val taskId: Long,
    private val task: NortafenApi.TaskFull?,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The task is captured when this object is built, so the toggle direction comes from that
     * snapshot.
     */
    override fun invoke() = launchTaskStatusToggle(scope, retryState, errState, taskId, task, busyState)
}

/** 「标记为已完成 / 撤销完成」：不在处理中且任务已加载时置忙、清掉上次的错误，再由 [updateTaskStatusEffect] 切换。 */
internal fun launchTaskStatusToggle(
    scope: CoroutineScope,
    retry: MutableState<Int>,
    actErr: MutableState<String>,
    taskId: Long,
    task: NortafenApi.TaskFull?,
    updating: MutableState<Boolean>,
) {
    // A null task means nothing is loaded yet, so the click is ignored. The null check also lets
    // task pass as non-null below.
    if (task == null || updating.value) return
    setUpdating(updating, true); setActErr(actErr, "")
    scope.launch { updateTaskStatusEffect(taskId, task, retry, actErr, updating) }
}
