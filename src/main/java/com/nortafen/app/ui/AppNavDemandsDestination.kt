/*
 * Connects the demands list screen to navigation through six callbacks on the shared
 * NavHostController; every one but back pushes a new route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.DemandsScreen

internal class AppNavDemandsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onLogin = remember(nav) { { nav.navigate("login") } }
        // The clicked demand's Long id is passed to Routes.demand to build the route.
        val onDemandClick = remember(nav) { { did: Long -> nav.navigate(Routes.demand(did)) } }
        val onDemandPost = remember(nav) { { nav.navigate("demand-post") } }
        val onDemandMarket = remember(nav) { { nav.navigate("demand-market") } }
        val onRealnameVerify = remember(nav) { { nav.navigate("realname-verify") } }
        // Named arguments send publish to demand-post, market to demand-market and share to
        // realname-verify.
        DemandsScreen(
            onBack, onLogin, onDemandClick,
            onPublish = onDemandPost, onOpenMarket = onDemandMarket, onOpenShare = onRealnameVerify,
        )
    }
}
