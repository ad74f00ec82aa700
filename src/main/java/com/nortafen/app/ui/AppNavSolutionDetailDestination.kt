/*
 * Shows a solution's details for the id in the back-stack entry, with callbacks to pop back, open
 * a service detail, open a URL or go to demand-post.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.SolutionDetailScreen

/** 解决方案详情：可进入服务详情、打开链接或跳转发布求助。 */
internal class AppNavSolutionDetailDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing arguments bundle gives id 0L.
        val id = entry.arguments?.getLong("id") ?: 0L
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onServiceClick = remember(nav) { { sid: Long -> nav.navigate(Routes.service(sid)) } }
        // No key is needed because openUrl does not use nav.
        val onOpenUrl = remember { { url: String -> openUrl(url) } }
        val onDemandPost = remember(nav) { { nav.navigate("demand-post") } }
        SolutionDetailScreen(id, onBack, onServiceClick, onOpenUrl, onDemandPost)
    }
}
