package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that forwards its captured values to onProjectAction, in constructor
 * order, on every call.
 */
class ProjectActionHandler(
    private val state: MutableState<*>,
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val function: Function1<*, *>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        onProjectAction(state, scope, state1, function, state2, state3)
}
