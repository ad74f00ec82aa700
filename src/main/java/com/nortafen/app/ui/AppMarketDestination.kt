/*
 * Wires the app market screen into navigation: back pops the stack, and the open actions push the
 * route from Routes.service or the fixed demand-post route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.AppMarketScreen

/** 应用集市页。 */
class AppMarketDestination(private val nav: NavHostController) {
    /**
     * Each callback is remembered keyed on nav, so recomposition reuses the same lambda until the
     * controller changes; the entry argument is not read.
     */
    @Composable operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AppMarketScreen(
            onBack        = remember(nav) { { nav.popBackStack() } },
            onOpenService = remember(nav) { { id: Long -> nav.navigate(Routes.service(id)) } },
            onOpenDemandPost = remember(nav) { { nav.navigate("demand-post") } },
        )
    }
}
