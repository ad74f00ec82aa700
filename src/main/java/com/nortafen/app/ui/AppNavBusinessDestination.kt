/*
 * Binds the business screen's callbacks to navigation on the held controller. Back pops the stack,
 * and every other callback pushes either a fixed route or a route built by Routes.businessDetail
 * from the given id.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.BusinessScreen

/** 导航图中的业务页目的地，渲染 [BusinessScreen]。 */
internal class AppNavBusinessDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Unlike the chat destination, back ignores the result of popBackStack, so nothing further
        // happens on an empty stack.
        BusinessScreen(
            onBack = { nav.popBackStack() },
            onOpenLogin = { nav.navigate("login") },
            onOpenMarket = { nav.navigate("market") },
            onOpenBusiness = { id -> nav.navigate(Routes.businessDetail(id)) },
            onOpenVerify = { nav.navigate("realname-verify") },
        )
    }
}
