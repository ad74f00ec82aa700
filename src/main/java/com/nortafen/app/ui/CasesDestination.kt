/*
 * Shows the cases screen with just two exits, popping the back stack or passing a web URL to
 * openUrl; the animation scope and back-stack entry are taken but not read.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.CasesScreen

class CasesDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        CasesScreen(
            onBack = { nav.popBackStack() },
            onOpenWeb = { url -> openUrl(url) }
        )
    }
}
