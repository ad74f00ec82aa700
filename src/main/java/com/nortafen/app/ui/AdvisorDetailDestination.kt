/*
 * Renders the advisor detail screen for one back-stack entry and turns each of its callbacks into
 * a navigation on the held controller, or into an openUrl call for web links, with id-based routes
 * built by Routes.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.AdvisorDetailScreen

class AdvisorDetailDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle falls back to 0L, and getLong also yields 0 for an absent
        // key, so the screen then receives advisor id 0 rather than failing.
        val id = entry.arguments?.getLong("id") ?: 0L
        AdvisorDetailScreen(
            advisorId = id,
            onBack = { nav.popBackStack() },
            onOpenAdvisor = { advisorId -> nav.navigate(Routes.advisor(advisorId)) },
            onOpenAdvisors = { nav.navigate("advisors") },
            onPostDemand = { nav.navigate("demand-post") },
            onOpenCases = { nav.navigate("cases") },
            onOpenService = { serviceId -> nav.navigate(Routes.service(serviceId)) },
            onOpenWeb = { url -> openUrl(url) },
            onOpenRelated = { solutionId -> nav.navigate(Routes.solution(solutionId)) }
        )
    }
}
