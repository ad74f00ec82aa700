/*
 * Shows the legal screen fixed to the privacy policy document, and its back action pops the back
 * stack.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.LegalDoc
import com.nortafen.app.ui.screens.LegalScreen

/** 隐私政策页。 */
class LegalPrivacyDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Only the doc value differs from the agreement destination.
        LegalScreen(doc = LegalDoc.PRIVACY, onBack = { nav.popBackStack() })
    }
}
