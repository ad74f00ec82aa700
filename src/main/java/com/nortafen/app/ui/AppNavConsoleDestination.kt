/*
 * Wires the console screen's entry callbacks to navigation on a shared NavHostController, so the
 * screen itself holds no routing. Most callbacks push a fixed route string, while search and
 * advisor build their route from an argument through Routes.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.ConsoleScreen

/**
 * Console screen — all its entry callbacks navigate.
 */
internal class AppNavConsoleDestination(
    private val nav: NavHostController,
) {
    /**
     * Called as a composable with the animation scope and back-stack entry that the nav host
     * supplies. The callbacks capture only nav.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Orders goes through switchTab rather than navigate, unlike every other entry. AI chat
        // sets launchSingleTop, so tapping it while chat is already on top reuses that entry
        // instead of stacking another copy.
        ConsoleScreen(
            onOrders = { nav.switchTab("orders") },
            onDemands = { nav.navigate("demands") },
            onProjects = { nav.navigate("projects") },
            onTasks = { nav.navigate("tasks") },
            onContracts = { nav.navigate("contracts") },
            onCerts = { nav.navigate("certs") },
            onAiChat = {
                nav.navigate("ai-chat") { launchSingleTop = true }
            },
            onPatentFee = { nav.navigate("patent-fee") },
            onTmApplicants = { nav.navigate("tm-applicants") },
            onMessages = { nav.navigate("messages") },
            onBusiness = { nav.navigate("business") },
            onDemandPost = { nav.navigate("demand-post") },
            onDemandMarket = { nav.navigate("demand-market") },
            onAdvisors = { nav.navigate("advisors") },
            onMarket = { nav.navigate("market") },
            onSolutionShare = { nav.navigate("solution-share") },
            onSearch = { q -> nav.navigate(Routes.search(q)) },
            onCompanyProfile = { nav.navigate("company-profile") },
            onRealnameVerify = { nav.navigate("realname-verify") },
            onAdvisor = { id -> nav.navigate(Routes.advisor(id)) },
            onLogin = { nav.navigate("login") },
        )
    }
}
