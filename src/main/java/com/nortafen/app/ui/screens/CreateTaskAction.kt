/*
 * Wraps task creation as a no-argument function object, so it can be passed wherever a `() ->
 * Unit` click callback is expected. Each invocation forwards the captured states, project id and
 * completion callback to launchTaskCreation.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.platform.PickedFile
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that starts creating the task in [scope].
 */
internal class CreateTaskAction(
    private val scope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val dueDaysState: MutableState<Int>,
    private val projectId: Long,
    private val needConfirmState: MutableState<Boolean>,
    private val pendingState: MutableState<List<PickedFile>>,
    private val attachingState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val onCreated: () -> Unit,
) : () -> Unit {
    /**
     * Passes the MutableState holders rather than snapshots of their values, so each click hands
     * over whatever they hold at that moment.
     */
    override fun invoke() {
        launchTaskCreation(
            scope,
            nameState,
            detailState,
            dueDaysState,
            projectId,
            needConfirmState,
            pendingState,
            attachingState,
            errState,
            busyState,
            onCreated,
        )
    }
}
