/*
 * Shows the demand detail screen for a back stack entry, passing its Long "id" argument and
 * mapping the back and open-solution callbacks onto the injected NavHostController.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.DemandDetailScreen

internal class AppNavDemandEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing id yields 0, which is passed on as the demand id.
        val id = entry.arguments?.getLong("id") ?: 0L
        DemandDetailScreen(
            demandId = id,
            onBack = { nav.popBackStack() },
            onOpenSolution = { sid -> nav.navigate(Routes.demandSolution(sid)) },
        )
    }
}
