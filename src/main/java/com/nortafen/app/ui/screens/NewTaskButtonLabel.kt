/*
 * Picks the text of the create-task confirm button: while busy it shows the progress step, or a
 * generic in-progress label when the step is blank.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 「新建任务」对话框确认按钮的文字（进度文字，空白时 `提交中…`；否则 `创建`）。 */
internal class NewTaskButtonLabel(
    private val busy: Boolean,
    private val step: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (busy) (step.ifBlank { "提交中…" }) else "创建",
        )
    }
}
