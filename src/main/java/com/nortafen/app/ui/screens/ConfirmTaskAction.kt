/*
 * Wraps the confirm-task click as a plain function object that starts the confirm request in a
 * coroutine, guarded by a busy flag so repeat clicks do nothing while a request runs.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click callback; forwards the captured scope, states and task id to [launchTaskConfirm].
 */
class ConfirmTaskAction(
    private val scope: CoroutineScope,
    private val retryState: MutableState<Int>,
    private val errState: MutableState<String>,
    private val taskId: Long,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = launchTaskConfirm(scope, retryState, errState, taskId, busyState)
}

/** 「确认完成」：不在处理中时置忙、清掉上次的错误，再由 [confirmTaskEffect] 确认。 */
internal fun launchTaskConfirm(
    scope: CoroutineScope,
    retry: MutableState<Int>,
    actErr: MutableState<String>,
    taskId: Long,
    updating: MutableState<Boolean>,
) {
    // A request still in flight makes the click a no-op; confirmTaskEffect clears the flag when it
    // finishes.
    if (updating.value) return
    setUpdating(updating, true); setActErr(actErr, "")
    scope.launch { confirmTaskEffect(taskId, retry, actErr, updating) }
}
