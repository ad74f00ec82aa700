/*
 * Renders the module tabs as a lazy list item, bound both ways to a shared selected-module state.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.lazy.LazyItemScope

internal class ModuleTabsItem(
    private val moduleState: MutableState<HomeModule>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The state is written only when the tapped module differs from the current one.
        ModuleTabs(moduleState.value, { m ->
            if (m != moduleState.value) moduleState.value = m
        }, Color.Transparent)
    }
}
