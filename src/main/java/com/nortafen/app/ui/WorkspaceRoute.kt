/*
 * Binds the workspace destination to WorkspaceScreen. The project id comes from the "id" argument
 * (0L without a bundle), back pops the stack, and opening a task navigates to
 * Routes.taskDetail(id).
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.WorkspaceScreen

@Composable
fun WorkspaceRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    WorkspaceScreen(
        projectId = entry.arguments?.getLong("id") ?: 0L,
        onBack = { nav.popBackStack() },
        onOpenTask = { id -> nav.navigate(Routes.taskDetail(id)) },
    )
}
