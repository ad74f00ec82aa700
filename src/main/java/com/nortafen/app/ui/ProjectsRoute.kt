/*
 * Connects the projects list to navigation: a chosen project opens its workspace route, the verify
 * link opens real-name verification, and login and back go to their destinations.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.ProjectsScreen

@Composable
fun ProjectsRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    ProjectsScreen(
        onBack = { nav.popBackStack() },
        onOpenLogin = { nav.navigate("login") },
        onOpenProject = { wid -> nav.navigate(Routes.workspace(wid)) },
        onVerifyLink = { nav.navigate("realname-verify") },
    )
}
