/*
 * Wires the AI landing screen to navigation: service, search and see-all actions push routes built
 * by Routes, web links go to openUrl, and back pops the stack.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.AiLandingScreen

@Composable
fun AiLandingRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    // Each lambda forwards its argument unchanged, so the screen supplies the ids, keywords, urls
    // and codes.
    AiLandingScreen(
        onOpenService = { id -> nav.navigate(Routes.service(id)) },
        onSearch = { kw -> nav.navigate(Routes.search(kw)) },
        onOpenWeb = { url -> openUrl(url) },
        onSeeAllServices = { code -> nav.navigate(Routes.market(code)) },
        onBack = { nav.popBackStack() },
    )
}
