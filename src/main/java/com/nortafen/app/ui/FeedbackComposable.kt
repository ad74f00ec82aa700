/*
 * Wires FeedbackScreen to navigation: back pops this entry, and login pushes "login". Because
 * login's callbacks only pop, finishing login lands back on feedback.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.FeedbackScreen

class FeedbackComposable(private val nav: NavHostController) {
    @Composable fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        FeedbackScreen(
            onBack = { nav.popBackStack() },
            onLogin = { nav.navigate("login") }
        )
    }
}
