/*
 * Wraps onProjectAction as a no-argument function object. The constructor captures the join dialog
 * states, the scope, the project list state and the open callback, and every call forwards them
 * unchanged.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Project

import kotlinx.coroutines.CoroutineScope

class ProjectActionHandler(
    private val joinPwd: MutableState<String>,
    private val scope: CoroutineScope,
    private val joinMsg: MutableState<String>,
    private val onOpenProject: (Long) -> Unit,
    private val projects: MutableState<List<Project>?>,
    private val joinOpen: MutableState<Boolean>,
) : () -> Any? {
    /**
     * joinPwd and joinMsg share a type, so swapping them in this argument list would still
     * compile.
     */
    override fun invoke(): Any? =
        onProjectAction(joinPwd, scope, joinMsg, onOpenProject, projects, joinOpen)
}
