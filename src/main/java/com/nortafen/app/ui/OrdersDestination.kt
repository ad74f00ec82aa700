/*
 * Connects the orders screen to navigation: opening an order pushes the route built by
 * Routes.order, and the login action pushes the fixed login route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.OrdersScreen

/** 订单页。 */
class OrdersDestination(private val nav: NavHostController) {
    /**
     * Both callbacks are remembered keyed on nav; the entry argument is not read.
     */
    @Composable operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        OrdersScreen(
            onOpenOrder = remember(nav) { { id: Long -> nav.navigate(Routes.order(id)) } },
            onOpenLogin = remember(nav) { { nav.navigate("login") } },
        )
    }
}
