/*
 * Renders one row of a lazy task list by reading the task at the index from shared state and
 * passing it to TaskCard with a handler that opens that task's id.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nortafen.app.data.NortafenApi

private class TaskItemContent(
    private val onOpenTask: (Long) -> Unit,
    private val items: MutableState<List<NortafenApi.TaskItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val t = items.value[index]
        // Keyed on callback and task, so the lambda is rebuilt only when either changes.
        val onClick = remember(onOpenTask, t) {
            { onOpenTask(t.id) }
        }
        TaskCard(t, onClick)
    }
}
