/*
 * Connects SettingsScreen to navigation: back pops, and each of the four links pushes its own
 * fixed route, including "feedback", which FeedbackComposable wires.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.SettingsScreen

class SettingsComposable(private val nav: NavHostController) {
    @Composable fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Pushing instead of replacing keeps settings beneath each opened page, so feedback's back
        // callback pops straight back here.
        SettingsScreen(
            onBack = { nav.popBackStack() },
            onOpenPrivacy = { nav.navigate("legal/privacy") },
            onOpenAgreement = { nav.navigate("legal/agreement") },
            onOpenDeletion = { nav.navigate("account/deletion") },
            onOpenFeedback = { nav.navigate("feedback") }
        )
    }
}
