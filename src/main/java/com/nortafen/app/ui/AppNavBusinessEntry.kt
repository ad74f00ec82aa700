/*
 * Shows the business detail screen for a back stack entry and wires its callbacks to the
 * NavHostController given at construction.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.BusinessDetailScreen

internal class AppNavBusinessEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing "id" becomes 0 and is passed on as the business id.
        val id = entry.arguments?.getLong("id") ?: 0L
        // Back pops the top entry, and an opened order is pushed above this screen, so backing out
        // of the order returns here.
        BusinessDetailScreen(
            businessId = id,
            onBack = { nav.popBackStack() },
            onOpenOrder = { oid -> nav.navigate(Routes.order(oid)) },
        )
    }
}
