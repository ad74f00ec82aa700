package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.screens.HomeScreen

// Content of the home tab; each entry opens the matching route, web links leave through openUrl.
@Composable
fun HomeRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    HomeScreen(
        onOpenCategory = { cat -> nav.navigate(Routes.market(cat = cat)) },
        onOpenService = { id -> nav.navigate(Routes.service(id)) },
        onOpenMarket = { nav.navigate(Routes.MARKET) },
        onSearch = { q -> nav.navigate(Routes.search(q)) },
        onOpenLogin = { nav.navigate(Routes.LOGIN) },
        onOpenLink = { url -> openUrl(url) },
        onOpenAccount = { nav.switchTab(Routes.PROFILE_DETAIL) },
        onOpenOrders = { nav.navigate(Routes.ORDERS) },
        onOpenCase = { nav.navigate(Routes.CASES) },
        onOpenSolution = { nav.navigate(Routes.SOLUTIONS) },
        onOpenTag = { id -> nav.navigate(Routes.solution(id)) },
        onOpenCaseList = { nav.navigate(Routes.CASES) },
        onOpenSolutionList = { nav.navigate(Routes.SOLUTIONS) },
        onOpenAi = { nav.navigate(Routes.AI) },
        onOpenCart = { nav.navigate(Routes.ORDERS) },
        onOpenOrder = { nav.navigate(Routes.ORDERS) },
        onOpenMessages = { nav.navigate(Routes.MESSAGES) },
        onOpenSupport = { nav.navigate(Routes.DEMAND_MARKET) },
        onOpenProfile = { nav.switchTab(Routes.PROFILE) },
        onOpenTodo = { nav.navigate(Routes.MESSAGES) },
        // HomeScreen hands its header bell (消息) this callback.
        onOpenHelp = { nav.navigate(Routes.MESSAGES) },
        onOpenBusiness = { nav.navigate(Routes.BUSINESS) },
    )
}
