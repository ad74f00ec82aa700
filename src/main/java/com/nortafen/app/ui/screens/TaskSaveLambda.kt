/*
 * Connects the dialog's seven-argument onSave callback to createTask. It puts the scope, project
 * id and the dialog's error and field states in front of the submitted values, so createTask
 * receives both the values and the states behind them.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.platform.PickedFile
import kotlinx.coroutines.CoroutineScope

/**
 * 新建任务对话框的提交回调（把字段委托给 [createTask]）。
 */
internal class TaskSaveLambda(
    private val scope: CoroutineScope,
    private val projectId: Long,
    private val errState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val stageIdState: MutableState<Long?>,
    private val dueState: MutableState<String>,
    private val priorityState: MutableState<String>,
    private val assigneeIdState: MutableState<Long?>,
) : (String, String, Long?, String?, String?, Long?, List<PickedFile>) -> Unit {
    /**
     * The submitted arguments follow the captured states in their declared order and are passed on
     * unchanged.
     */
    override fun invoke(
        name: String,
        detail: String,
        stageId: Long?,
        due: String?,
        priority: String?,
        assigneeId: Long?,
        images: List<PickedFile>,
    ) = createTask(
        scope, projectId, errState, detailState, stageIdState, dueState,
        priorityState, assigneeIdState, name, detail, stageId, due, priority, assigneeId, images,
    )
}
