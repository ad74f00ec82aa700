/*
 * Builds the content lambda for the company profile route. Back pops one entry, and each of the
 * two verification actions pushes its own route onto the same controller.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.CompanyProfileScreen

/**
 * The returned lambda captures nav, so each navigation call runs when its click fires, not during
 * composition.
 */
internal fun CompanyProfileDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CompanyProfileScreen(
                    onBack = { nav.popBackStack() },
                    onOpenRealnameVerify = { nav.navigate("realname-verify") },
                    onOpenRealnameVerifyAdd = { nav.navigate("realname-verify-add") },
                )
}
