package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps captured states, scope and function so onProjectText can be passed as a (String) callback.
 */
class ProjectTextHandler(
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val scope: CoroutineScope,
    private val function: Function1<*, *>,
    private val state3: MutableState<*>,
) : (String) -> Any? {
    override fun invoke(text: String): Any? =
        onProjectText(state, state1, state2, scope, function, state3, text)
}
