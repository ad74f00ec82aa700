/*
 * Opens the IP detail route for the id taken from the back stack entry and maps its callbacks onto
 * navigation. Back pops the stack, login and more advisors push fixed routes, and the asset
 * business action stores a snapshot of the IP before pushing a route keyed by its id.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.data.IpRight
import com.nortafen.app.data.PatentFeeHandoff
import com.nortafen.app.ui.screens.IpDetailRoute

/** 知产详情。 */
class IpDetailDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val id = entry.arguments?.getLong("id") ?: 0L
        IpDetailRoute(
            id = id,
            onBack = { nav.popBackStack() },
            onLogin = { nav.navigate("login") },
            onGoAssetBusiness = { ip: IpRight ->
                // 先存入快照，再跳转 asset-business/{ipId}
                PatentFeeHandoff.put(PatentFeeHandoff.from(ip))
                nav.navigate("asset-business/${ip.id}")
            },
            onNeedMore = { nav.navigate("advisors") },
        )
    }
}
