/*
 * Wires the demand market screen to navigation: each callback either pops the back stack or pushes
 * the demand detail, demand-post or demands route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.DemandMarketScreen

/** 求助大厅：可查看求助详情、发布求助或进入求助列表。 */
internal class AppNavDemandMarketDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed on nav, so the callbacks stay the same instances across recompositions; the
        // trailing Unit discards popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onDemandClick = remember(nav) { { did: Long -> nav.navigate(Routes.demand(did)) } }
        val onDemandPost = remember(nav) { { nav.navigate("demand-post") } }
        val onDemands = remember(nav) { { nav.navigate("demands") } }
        DemandMarketScreen(onBack, onDemandClick, onDemandPost, onDemands)
    }
}
