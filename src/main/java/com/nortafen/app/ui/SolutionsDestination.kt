/*
 * Shows the solutions list, where back pops the stack, web links go to openUrl and picking a
 * solution navigates to the route Routes.solution builds from its id.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.SolutionsScreen

class SolutionsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        SolutionsScreen(
            onBack = { nav.popBackStack() },
            onOpenWeb = { url -> openUrl(url) },
            onOpenSolution = { id -> nav.navigate(Routes.solution(id)) }
        )
    }
}
