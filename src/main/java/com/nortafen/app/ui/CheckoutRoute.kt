/*
 * Reads product and SKU ids from the back-stack entry, shows checkout, and after payment opens the
 * order screen while trimming the stack.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.CheckoutScreen

@Composable
fun CheckoutRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    // A missing argument or bundle gives 0L, so the screen always gets a Long.
    val pid = entry.arguments?.getLong("pid") ?: 0L
    val sku = entry.arguments?.getLong("sku") ?: 0L
    CheckoutScreen(
        productId = pid,
        skuId = sku,
        onBack = { nav.popBackStack() },
        onPaid = { soNo, paid ->
            nav.navigate(Routes.order(soNo, paid)) {
                // Pops the entries above market but keeps market, so back from the order screen
                // skips checkout when market is on the stack.
                popUpTo("market") { inclusive = false }
            }
        },
        onLogin = { nav.navigate("login") },
    )
}
