/*
 * Connects the solution-share screen to the NavHostController: back pops the stack, and a demand
 * link pushes that demand's route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.SolutionShareScreen

/**
 * Solution-share screen — back + demand CTA.
 */
internal class AppNavSolutionShareDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns to whatever entry opened this screen. Opening a demand keeps this
        // screen beneath it on the stack.
        SolutionShareScreen(
            onBack = { nav.popBackStack() },
            onOpenDemand = { id -> nav.navigate(Routes.demand(id)) },
        )
    }
}
