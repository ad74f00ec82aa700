/*
 * Wires WalletScreen to navigation in one call: back pops this entry, and login pushes "login",
 * whose callbacks pop back here after either outcome.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.WalletScreen

class WalletComposable(private val nav: NavHostController) {
    @Composable fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        WalletScreen(onBack = { nav.popBackStack() }, onLogin = { nav.navigate("login") })
    }
}
