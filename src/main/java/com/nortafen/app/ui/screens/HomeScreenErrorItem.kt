/*
 * Shows an error row inside a lazy list, using a message and a retry counter that the caller owns
 * and passes in as shared state. Pressing retry adds one to the counter, so any code watching that
 * counter sees a new value on each press.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nortafen.app.ui.components.ErrorBox

/** Error item; Retry increments [retryTrigger]. */
internal class HomeScreenErrorItem(
    private val error: MutableState<String>,
    private val retryTrigger: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.fillMaxWidth().height(200.dp), Alignment.TopStart) {
            // Reading error.value here makes this item recompose whenever the message changes.
            ErrorBox(
                message = error.value,
                onRetry = { retryTrigger.value++ }
            )
        }
    }
}
