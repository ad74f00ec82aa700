/*
 * Renders the create-task confirm button. On click it checks the trimmed name and reads the other
 * fields from the dialog's shared states. It then passes them to onSave in one call. The button is
 * disabled while busy, and NewTaskButtonLabel supplies its text.
 */
package com.nortafen.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.platform.PickedFile

/** 「新建任务」对话框的确认按钮（`创建`/`提交中…`）。 */
internal class NewTaskFooter(
    private val busy: Boolean,
    private val onSave: (String, String, Long?, String?, String?, Long?, List<PickedFile>) -> Unit,
    private val nameState: MutableState<String>,
    private val errState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val stageIdState: MutableState<Long?>,
    private val dueState: MutableState<String>,
    private val priorityState: MutableState<String>,
    private val assigneeIdState: MutableState<Long?>,
    private val imagesState: MutableState<List<PickedFile>>,
    private val step: String,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = {
                val n = nameState.value.trim()
                if (n.isBlank()) { errState.value = "请填写任务名称"; return@TextButton }
                onSave(
                    n, detailState.value.trim(), stageIdState.value,
                    dueState.value.takeIf { it.isNotBlank() },
                    priorityState.value.takeIf { it.isNotBlank() },
                    assigneeIdState.value,
                    imagesState.value,
                )
            },
            enabled = !busy,
        ) { NewTaskButtonLabel(busy, step).run { invoke() } }
    }
}
