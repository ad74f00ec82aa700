/*
 * Binds the version-detail destination to VersionDetailScreen, reading projectId and versionId
 * from the entry's arguments (0L when there is no bundle) and popping the back stack on back.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.VersionDetailScreen

@Composable
fun VersionDetailRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    VersionDetailScreen(
        projectId = entry.arguments?.getLong("projectId") ?: 0L,
        versionId = entry.arguments?.getLong("versionId") ?: 0L,
        onBack = { nav.popBackStack() },
    )
}
