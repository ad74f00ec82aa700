package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.TasksScreen

internal class AppNavTasksEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Back pops this entry. Opening a task routes by its id, and login goes to the "login"
        // route.
        TasksScreen(
            onBack = { nav.popBackStack() },
            onOpenTask = { tid -> nav.navigate(Routes.taskDetail(tid)) },
            onLogin = { nav.navigate("login") },
        )
    }
}
