/*
 * Shows the search screen prefilled from an optional "q" argument. Chosen services and solutions
 * are pushed as new routes by id, while web results are handed to openUrl instead of the
 * navigation graph.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.SearchScreen

internal class AppNavSearchEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // An absent q gives an empty initial query.
        val prefill = entry.arguments?.getString("q").orEmpty()
        SearchScreen(
            initialQuery = prefill,
            onBack = { nav.popBackStack() },
            onOpenService = { id -> nav.navigate(Routes.service(id)) },
            onOpenWeb = { url -> openUrl(url) },
            onOpenSolution = { id -> nav.navigate(Routes.solution(id)) },
        )
    }
}
