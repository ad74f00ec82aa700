/*
 * Wraps the AI chat screen as a composable navigation destination, turning each screen callback
 * into a call on the held NavHostController.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.AiChatScreen

/** 导航图中的 AI 对话目的地，渲染 [AiChatScreen]。 */
internal class AppNavAiChatDestination(private val nav: NavHostController) {
    /**
     * The scope and entry parameters are not read here, because this screen takes no route
     * arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // onNavigate passes only four known route strings through unchanged. On the home fallback,
        // launchSingleTop avoids stacking a second home copy when home is already on top.
        AiChatScreen(
            // 返回栈为空时回到首页
            onBack = { if (!nav.popBackStack()) nav.navigate("home") { launchSingleTop = true } },
            onLogin = { nav.navigate("login") },
            onService = { id -> nav.navigate(Routes.service(id)) },
            onNavigate = { route ->
                when (route) {
                    "market" -> nav.navigate("market")
                    "orders" -> nav.navigate("orders")
                    "advisors" -> nav.navigate("advisors")
                    "demand-post" -> nav.navigate("demand-post")
                    else -> nav.navigate("orders") // 未知路由默认导向订单
                }
            },
        )
    }
}
