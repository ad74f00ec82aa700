package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.RealnameVerifyScreen

/**
 * Same destination content as the plain verification route, in addMode (binding another company).
 * After verifying, it replaces the old company profile the same way.
 */
internal fun RealnameVerifyAddDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RealnameVerifyScreen(
                    onBack = { nav.popBackStack() },
                    onDone = {
                        nav.navigate("company-profile") {
                            popUpTo("company-profile") { inclusive = true }
                        }
                    },
                    addMode = true,
                    onLogin = { nav.navigate("login") },
                )
}
