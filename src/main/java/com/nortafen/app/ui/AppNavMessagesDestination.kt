/*
 * Wires the messages screen: back pops the stack, and the other three callbacks push the orders,
 * business or demands route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.MessagesScreen

/** 消息页：可前往订单、业务与求助列表。 */
internal class AppNavMessagesDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // remember(nav) keeps these callbacks as stable instances while nav is unchanged, and Unit
        // hides popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onOrders = remember(nav) { { nav.navigate("orders") } }
        val onBusiness = remember(nav) { { nav.navigate("business") } }
        val onDemands = remember(nav) { { nav.navigate("demands") } }
        MessagesScreen(onBack, onOrders, onBusiness, onDemands)
    }
}
