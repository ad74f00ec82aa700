/*
 * Shows the staff landing screen and routes its actions: a chosen service and the search keyword
 * each become a route through Routes, and web links go to openUrl.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.StaffLandingScreen

class StaffLandingDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        StaffLandingScreen(
            onOpenService = { id -> nav.navigate(Routes.service(id)) },
            onSearch = { kw -> nav.navigate(Routes.search(kw)) },
            onOpenWeb = { url -> openUrl(url) },
            onSeeAllServices = { id -> nav.navigate(Routes.market(id)) },
            onBack = { nav.popBackStack() }
        )
    }
}
