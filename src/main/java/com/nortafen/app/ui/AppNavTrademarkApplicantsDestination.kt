/*
 * Binds the trademark applicants route composable to navigation: back pops the stack, and login
 * pushes the login route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.TrademarkApplicantsRoute

/** 导航图中的商标申请人目的地，渲染 [TrademarkApplicantsRoute]。 */
internal class AppNavTrademarkApplicantsDestination(private val nav: NavHostController) {
    /**
     * The scope and entry parameters go unused, so this destination is invoked the same way as the
     * other destination classes.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        TrademarkApplicantsRoute(
            onBack = { nav.popBackStack() },
            onLogin = { nav.navigate("login") },
        )
    }
}
