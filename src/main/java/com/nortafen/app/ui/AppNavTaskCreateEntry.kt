/*
 * Shows the task creation screen for a project id taken from the route, and after a create reports
 * back to the screen below before leaving.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.platform.nowMillis
import com.nortafen.app.ui.screens.TaskCreateScreen

internal class AppNavTaskCreateEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing projectId becomes 0.
        val pid = entry.arguments?.getLong("projectId") ?: 0L
        // The current time is written to the previous entry's saved state before popping, so the
        // value already waits there when that screen resumes, and each create stores a new time.
        TaskCreateScreen(
            projectId = pid,
            projectName = "",
            onBack = { nav.popBackStack() },
            onCreated = {
                // Signal the previous screen that a task was created
                nav.previousBackStackEntry?.savedStateHandle
                    ?.set("taskCreated", nowMillis())
                nav.popBackStack()
            },
        )
    }
}
