package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Project

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps captured states, scope and function so onProjectText can be passed as a (String) callback.
 */
class ProjectTextHandler(
    private val state: MutableState<Boolean>,
    private val joinMsg: MutableState<String>,
    private val joinPwd: MutableState<String>,
    private val scope: CoroutineScope,
    private val function: (Long) -> Unit,
    private val projects: MutableState<List<Project>?>,
) : (String) -> Any? {
    override fun invoke(text: String): Any? =
        onProjectText(state, joinMsg, joinPwd, scope, function, projects, text)
}
