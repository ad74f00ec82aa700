package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.TaskDetailScreen

@Composable
fun TaskDetailRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    TaskDetailScreen(taskId = entry.arguments?.getLong("id") ?: 0L, onBack = { nav.popBackStack() })
}
