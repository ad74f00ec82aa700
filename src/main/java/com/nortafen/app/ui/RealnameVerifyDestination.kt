/*
 * Builds the content for the plain verification route. On completion it leaves verification and
 * shows a fresh company profile in place of the old one.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.RealnameVerifyScreen

internal fun RealnameVerifyDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RealnameVerifyScreen(
                    onBack = { nav.popBackStack() },
                    onDone = {
                        nav.popBackStack()
                        nav.navigate("company-profile") {
                            // After the pop drops the verify entry, this removes the old
                            // company-profile entry, so company-profile, verify ends as one new
                            // company-profile.
                            popUpTo("company-profile") { inclusive = true }
                        }
                    },
                    onLogin = { nav.navigate("login") },
                )
}
