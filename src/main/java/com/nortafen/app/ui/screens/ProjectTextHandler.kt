package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Project

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps captured states, scope and onOpenProject so onProjectText can be passed as a (String) callback.
 */
class ProjectTextHandler(
    private val joinOpen: MutableState<Boolean>,
    private val joinMsg: MutableState<String>,
    private val joinPwd: MutableState<String>,
    private val scope: CoroutineScope,
    private val onOpenProject: (Long) -> Unit,
    private val projects: MutableState<List<Project>?>,
) : (String) -> Any? {
    override fun invoke(text: String): Any? =
        onProjectText(joinOpen, joinMsg, joinPwd, scope, onOpenProject, projects, text)
}
