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
        // A missing arguments bundle gives 0L. Bundle.getLong also returns 0 for an absent key, so
        // both cases reach the screen as 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        // Picking another advisor pushes a new detail entry on top of this one, so back returns to
        // the previous advisor.
        AdvisorDetailScreen(
            advisorId = id,
            onBack = { nav.popBackStack() },
            onAdvisor = { advisorId -> nav.navigate(Routes.advisor(advisorId)) },
            onAdvisors = { nav.navigate("advisors") },
            onDemandPost = { nav.navigate("demand-post") },
            onCases = { nav.navigate("cases") },
            onService = { serviceId -> nav.navigate(Routes.service(serviceId)) },
            onUrl = { url -> openUrl(url) },
            onSolution = { solutionId -> nav.navigate(Routes.solution(solutionId)) }
        )
    }
}
