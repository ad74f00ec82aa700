/*
 * Binds DevLandingScreen's callbacks to navigation on the NavHostController, so the screen never
 * touches the back stack. Each callback either pushes a route built by Routes, hands a URL to
 * openUrl, or pops.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.DevLandingScreen

class DevLandingComposable(private val nav: NavHostController) {
    @Composable fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each argument goes straight into its Routes builder, so a service id, keyword or market
        // id reaches the next destination only through the route that builder returns.
        DevLandingScreen(
            onOpenService = { serviceId -> nav.navigate(Routes.service(serviceId)) },
            onSearch = { kw -> nav.navigate(Routes.search(kw)) },
            onOpenWeb = { url -> openUrl(url) },
            onSeeAllServices = { marketId -> nav.navigate(Routes.market(marketId)) },
            onBack = { nav.popBackStack() }
        )
    }
}
