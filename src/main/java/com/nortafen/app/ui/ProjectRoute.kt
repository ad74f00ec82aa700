package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.ProjectScreen

@Composable
fun ProjectRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getLong("id") ?: 0L
    ProjectScreen(
        projectId = id,
        onBack = { nav.popBackStack() },
        onOpenVersion = { versionId -> nav.navigate(Routes.versionDetail(id, versionId)) },
    )
}
