/*
 * Shows a product's detail from the entry's id and routes buying to checkout, related services to
 * their own detail, and demand posting to the demand-post screen.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.data.DemandDraft
import com.nortafen.app.ui.screens.ServiceDetailScreen

@Composable
fun ServiceDetailRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    // A missing "id" argument falls back to 0L.
    val id = entry.arguments?.getLong("id") ?: 0L
    // The title goes to DemandDraft.forProduct before navigating, because the demand-post route is
    // opened without arguments.
    ServiceDetailScreen(
        productId = id,
        onBack = { nav.popBackStack() },
        onBuy = { pid, sku -> nav.navigate(Routes.checkout(pid, sku)) },
        onOpenService = { sid -> nav.navigate(Routes.service(sid)) },
        onPostDemand = { title ->
            DemandDraft.forProduct(title)
            nav.navigate("demand-post")
        },
    )
}
