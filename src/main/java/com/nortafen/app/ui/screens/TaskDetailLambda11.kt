package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Click callback; forwards the captured scope, states and task id to [taskDetailLambda11Body].
 */
class TaskDetailLambda11(
    private val scope: CoroutineScope,
    private val retryState: MutableState<*>?,
    private val errState: MutableState<*>?,
    private val taskId: Long,
    private val extraState: MutableState<*>?,
) : () -> Unit {
    /**
     * Every captured value goes to the body unchanged, including null states; this class adds no
     * checks of its own.
     */
    override fun invoke() = taskDetailLambda11Body(scope, retryState, errState, taskId, extraState)
}
