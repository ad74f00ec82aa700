/*
 * Shows an ErrorBox in a full-width area 200 dp tall, anchored top-left. Both states belong to the
 * caller. This item only reads the message from error and only writes retry, by incrementing it.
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

internal class AiScreenErrorItem(
    private val error: MutableState<String?>,
    private val retry: MutableState<Int>
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Box(Modifier.fillMaxWidth().height(200.dp), Alignment.TopStart) {
            // Bumping the retry counter triggers a reload
            ErrorBox(error.value, { retry.value++ })
        }
    }
}
