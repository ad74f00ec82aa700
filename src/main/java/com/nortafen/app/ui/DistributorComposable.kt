/*
 * Maps DistributorScreen's three callbacks onto the NavHostController: back pops the current
 * entry, while login and verification push fixed route strings.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.DistributorScreen

class DistributorComposable(private val nav: NavHostController) {
    @Composable fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // These literal routes must match destinations registered in the nav graph, since navigate
        // throws IllegalArgumentException for an unknown route.
        DistributorScreen(
            onBack = { nav.popBackStack() },
            onLogin = { nav.navigate("login") },
            onVerify = { nav.navigate("realname-verify") }
        )
    }
}
