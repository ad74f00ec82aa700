/*
 * Shows the IP overview and turns its callbacks into navigation: back pops the stack, login pushes
 * the login route, and choosing an item pushes the route that Routes.cert builds from that item's
 * id.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.IpOverviewRoute

/** 知产总览。 */
class IpOverviewDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        IpOverviewRoute(
            onBack = { nav.popBackStack() },
            onLogin = { nav.navigate("login") },
            onIpDetail = { id -> nav.navigate(Routes.cert(id)) },
        )
    }
    private fun NavHostController.realnameVerify() = navigate("realname-verify")
}
