/*
 * Shows the caller's error message in a fixed-height box and retries by incrementing a shared
 * counter. Both values are MutableState owned outside this class.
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

internal class LandingErrorItem(
    private val error: MutableState<String>,
    private val retry: MutableState<Int>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    // The height stays at 200dp whatever the message length, and the content is pinned to the
    // top-left.
    Box(
        Modifier.fillMaxWidth().height(200.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Bumping the retry counter triggers a reload
        ErrorBox(error.value, onRetry = { retry.value++ })
    }
    }
}
