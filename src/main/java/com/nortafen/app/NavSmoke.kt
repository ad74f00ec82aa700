/*
 * Shows a NavHost with a single "home" destination whose text is the current back-stack entry's
 * route. The entry is observed as state, so the text recomposes when the back stack changes.
 */
package com.nortafen.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState

// NavController 工具链冒烟。
@Composable
internal fun NavToolchainSmoke(nav: NavHostController) {
    val entry = nav.currentBackStackEntryAsState().value
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            // orEmpty shows an empty string while no entry exists.
            Text(text = entry?.destination?.route.orEmpty())
        }
    }
}
