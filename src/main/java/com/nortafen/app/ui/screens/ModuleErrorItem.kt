/*
 * Renders a full-width error panel with a fixed height as a lazy list item. It shows the shared
 * module error text and increments the shared retry counter when the user retries.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nortafen.app.ui.components.ErrorBox

internal class ModuleErrorItem(
    private val moduleError: MutableState<String>,
    private val moduleRetry: MutableState<Int>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The 220.dp height stays the same whatever the length of the error message.
        Box(Modifier.fillMaxWidth().height(220.dp)) {
            // Bumping the retry counter triggers a reload of the module
            ErrorBox(moduleError.value) { moduleRetry.value++ }
        }
    }
}
