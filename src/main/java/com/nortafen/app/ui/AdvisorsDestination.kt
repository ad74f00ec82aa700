/*
 * Shows the advisor list and maps each of its callbacks onto navigation through the held
 * controller; phone and web actions go through openUrl.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.AdvisorsScreen

class AdvisorsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Filter keys "ai", "dev" and "staff" each navigate to the route of the same name, and any
        // other key, an empty one included, falls back to "market".
        AdvisorsScreen(
            onBack = { nav.popBackStack() },
            onAdvisor = { id -> nav.navigate(Routes.advisor(id)) },
            onFilter = { filter ->
                when (filter) {
                    "ai" -> nav.navigate("ai")
                    "dev" -> nav.navigate("dev")
                    "staff" -> nav.navigate("staff")
                    else -> nav.navigate("market")
                }
            },
            onCases = { nav.navigate("cases") },
            onDemandPost = { nav.navigate("demand-post") },
            onCall = { openUrl("tel:000000000000") }
        )
    }
}
