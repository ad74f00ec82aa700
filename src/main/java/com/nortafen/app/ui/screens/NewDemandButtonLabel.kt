/*
 * Picks the text of the create-demand confirm button from a single busy flag, showing the
 * in-progress label while a submission runs.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 「新建需求」对话框确认按钮的文字（`提交中…` / `创建`）。 */
internal class NewDemandButtonLabel(
    private val busy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (busy) "提交中…" else "创建")
    }
}
