/*
 * Both of LoginScreen's callbacks pop the back stack, so a completed login and a cancel alike
 * return to whichever screen pushed "login", such as wallet, feedback or distributor.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.LoginScreen

class LoginComposable(private val nav: NavHostController) {
    @Composable fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            onBack = { nav.popBackStack() },
            onLogin = { nav.popBackStack() }
        )
    }
}
