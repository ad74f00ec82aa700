/*
 * Shows one order from the entry's id argument and sends its login, product, wallet and back
 * actions to navigation.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.OrderDetailScreen

@Composable
fun OrderDetailRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    // A missing "id" argument falls back to 0L.
    val soNo = entry.arguments?.getLong("id") ?: 0L
    // openOffline is true only when the entry carries an "offline" argument set to true; absent
    // arguments give false.
    OrderDetailScreen(
        orderId = soNo,
        onBack = { nav.popBackStack() },
        onOpenLogin = { nav.navigate("login") },
        onOpenProduct = { pid -> nav.navigate(Routes.service(pid)) },
        onSecondary = { nav.navigate("wallet") },
        openOffline = entry.arguments?.getBoolean("offline") == true,
    )
}
