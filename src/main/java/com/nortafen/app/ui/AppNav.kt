package com.nortafen.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavDeepLink
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.nortafen.app.data.AppSettings
import com.nortafen.app.data.Session
import com.nortafen.app.data.SessionGuard
import com.nortafen.app.platform.DeepLinks
import com.nortafen.app.ui.components.ServiceFabOverlay

/** 主功能 Tab（从左到右：控制台 / 发现 / 我的） */
val TABS = listOf(
    Tab("profile", "控制台", Icons.Filled.Dashboard),
    Tab("home", "发现", Icons.Filled.Explore),
    Tab("profile-detail", "我的", Icons.Filled.Person)
)

private fun cyDeepLink(path: String) =
    listOf(NavDeepLink.Builder().setUriPattern("nortafen://$path").build())

/**
 * App 根导航：底部 Tab + 所有子页面路由。
 */
@Composable
fun AppNav(nav: NavHostController) {
    // Recomposes on every back-stack change; destination.route is the registered template such as
    // "search?q={q}", not the filled-in URL, which is why isTab also accepts a "tab?" prefix.
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route

    // 消费暂存的深链路由，导航失败时忽略。
    val pendingRoute = DeepLinks.pendingRoute
    // Reruns only when the value read here changes; the effect navigates and consumes inside a
    // coroutine so the composition itself never calls navigate.
    LaunchedEffect(pendingRoute) {
        // A null or blank route does nothing and is not consumed.
        if (!pendingRoute.isNullOrBlank()) {
            // Navigation opens the launch link itself through the destinations' deepLinks; a link
            // it already shows is not pushed a second time.
            val shown = nav.currentBackStackEntry?.arguments
                ?.getParcelable<Intent>(NavController.KEY_DEEP_LINK_INTENT)?.dataString
            // If the current entry was opened from a deep-link intent whose data equals
            // lastRawUri, Navigation has already shown that screen and a second navigate would
            // push a duplicate. runCatching swallows the IllegalArgumentException navigate throws
            // when no destination matches the route.
            if (shown != DeepLinks.lastRawUri) runCatching { nav.navigate(pendingRoute) }
            // Runs whether the route was navigated, skipped or failed, so a bad route is not
            // retried on the next composition.
            DeepLinks.consume()
        }
    }

    // False while the route is null, such as before the graph is set, so the bar and overlay stay
    // hidden then.
    val showBar = TABS.any { isTab(route, it.route) }

    // 服务入口开关；进入 Tab 页时刷新设置。
    val serviceFabOn by AppSettings.serviceFabVisible.collectAsState()
    // Keyed on showBar, so refresh runs when the user enters a tab from a non-tab screen or the
    // first screen is a tab, but not when moving between tabs, because showBar stays true.
    LaunchedEffect(showBar) { if (showBar) AppSettings.refresh() }

    // The padding the Scaffold hands to the content lambda is applied to the Box, keeping pages
    // and overlay above the bottom bar.
    Scaffold(
        bottomBar = {
            if (showBar) {
                // Items follow TABS order, so reordering that list reorders the bar.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    TABS.forEach { tab ->
                        val selected = isTab(route, tab.route)
                        // Clicks go through switchTab, which ignores a click on the tab already
                        // shown.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { nav.switchTab(tab.route) },
                            icon = { Icon(tab.icon, contentDescription = tab.title) },
                            label = { Text(tab.title) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // 会话看门狗
            val needsAttention by SessionGuard.needsAttention.collectAsState()
            // Both flags are collected as state so the effects below rerun whenever either one
            // changes.
            val loggedOut by SessionGuard.loggedOut.collectAsState()
            // Keyed on Unit, so it runs once when this Box enters composition and catches a
            // session that expired before any needsAttention change.
            LaunchedEffect(Unit) { if (Session.isExpired()) SessionGuard.resolve() }
            // Reruns on each change of needsAttention but calls resolve only for true; if the flag
            // stays true, resolve is not called again until it drops to false and rises once more.
            LaunchedEffect(needsAttention) {
                if (needsAttention) {
                    SessionGuard.resolve()
                }
            }
            // consumeLoggedOut is called before navigating; launchSingleTop stops a second "login"
            // entry from being pushed if login is already on top.
            LaunchedEffect(loggedOut) {
                if (loggedOut) {
                    SessionGuard.consumeLoggedOut()
                    // 已登出时跳转登录页
                    nav.navigate("login") { launchSingleTop = true }
                }
            }

            // "home" is the start destination and so the entry switchTab pops back to.
            NavHost(navController = nav, startDestination = "home") {
                // ── 主页面 ──
                composable("home", deepLinks = cyDeepLink("home")) { HomeRoute(this, nav, it) }
                // Screens are invoked in several call styles, but each receives the composable's
                // content scope (this) and the NavBackStackEntry (it) that carries the parsed
                // arguments.
                composable("dev", deepLinks = cyDeepLink("dev")) { DevLandingComposable(nav).invoke(this, it) }
                composable("ai", deepLinks = cyDeepLink("ai")) { AiLandingRoute(this, nav, it) }
                composable("staff", deepLinks = cyDeepLink("staff")) { StaffLandingDestination(nav)(this, it) }
                // The default "" lets a plain "search" route, with no query, resolve.
                composable("search?q={q}", arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" }), deepLinks = cyDeepLink("search")) { with(AppNavSearchEntry(nav)) { Content(it) } }
                // LongType arguments cannot be null, so -1L is the default when cat or sub is left
                // out; navigate("market?q=x") yields cat = -1, sub = -1, q = "x".
                composable("market?cat={cat}&sub={sub}&q={q}", arguments = listOf(
                    navArgument("cat") { type = NavType.LongType; defaultValue = -1L },
                    navArgument("sub") { type = NavType.LongType; defaultValue = -1L },
                    navArgument("q") { type = NavType.StringType; defaultValue = "" }
                ), deepLinks = cyDeepLink("market")) { with(MarketDestination(nav)) { invoke(it) } }
                composable("apps", deepLinks = cyDeepLink("apps")) { with(AppMarketDestination(nav)) { invoke(it) } }
                composable("orders", deepLinks = cyDeepLink("orders")) { with(OrdersDestination(nav)) { invoke(it) } }
                composable("profile", deepLinks = cyDeepLink("profile")) { AppNavConsoleDestination(nav)(this, it) }
                composable("solution-share", deepLinks = cyDeepLink("solution-share")) { AppNavSolutionShareDestination(nav)(this, it) }
                composable("profile-detail", deepLinks = cyDeepLink("profile-detail")) { ProfileDetailDestination(nav)(this, it) }
                composable("company-profile", deepLinks = cyDeepLink("company-profile")) { CompanyProfileDestination(nav)(this, it) }
                composable("realname-verify", deepLinks = cyDeepLink("realname-verify")) { RealnameVerifyDestination(nav)(this, it) }
                // The only destination here with no deep link, so it is reachable only by in-app
                // navigation.
                composable("realname-verify-add") { RealnameVerifyAddDestination(nav)(this, it) }
                composable("wallet", deepLinks = cyDeepLink("wallet")) { WalletComposable(nav).invoke(this, it) }
                composable("distributor", deepLinks = cyDeepLink("distributor")) { DistributorComposable(nav).invoke(this, it) }
                composable("settings", deepLinks = cyDeepLink("settings")) { SettingsComposable(nav).invoke(this, it) }
                composable("feedback", deepLinks = cyDeepLink("feedback")) { FeedbackComposable(nav).invoke(this, it) }
                composable("login", deepLinks = cyDeepLink("login")) { LoginComposable(nav).invoke(this, it) }

                // ── 服务详情/下单 ──
                composable("service/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("service/{id}")) { ServiceDetailRoute(this, nav, it) }
                // Both path segments are required Longs with no defaults; "checkout/12/3" gives
                // pid = 12 and sku = 3.
                composable("checkout/{pid}/{sku}", arguments = listOf(
                    navArgument("pid") { type = NavType.LongType },
                    navArgument("sku") { type = NavType.LongType }
                ), deepLinks = cyDeepLink("checkout/{pid}/{sku}")) { CheckoutRoute(this, nav, it) }
                composable("order/{id}?offline={offline}", arguments = listOf(
                    navArgument("id") { type = NavType.LongType },
                    navArgument("offline") { type = NavType.BoolType; defaultValue = false }
                ), deepLinks = cyDeepLink("order/{id}")) { OrderDetailRoute(this, nav, it) }

                // ── 项目/交付 ──
                composable("projects", deepLinks = cyDeepLink("projects")) { ProjectsRoute(this, nav, it) }
                // "business" and "business/{id}" are separate routes; only the latter takes an id.
                composable("business", deepLinks = cyDeepLink("business")) { AppNavBusinessDestination(nav)(this, it) }
                composable("ai-chat", deepLinks = cyDeepLink("ai-chat")) { AppNavAiChatDestination(nav)(this, it) }

                // ── 关联业务 ──
                composable("asset-business/{qid}",
                    arguments = listOf(navArgument("qid") { type = NavType.LongType; defaultValue = 0L }),
                    deepLinks = cyDeepLink("business-detail")
                ) { AppNavQualificationBusinessDestination(nav)(this, it) }
                composable("patent-fee", deepLinks = cyDeepLink("patent-fee")) { AppNavPatentFeeDestination(nav)(this, it) }
                composable("tm-applicants", deepLinks = cyDeepLink("tm-applicants")) { AppNavTrademarkApplicantsDestination(nav)(this, it) }

                // ── 咨询专家 ──
                composable("advisors", deepLinks = cyDeepLink("advisors")) { AdvisorsDestination(nav)(this, it) }
                // id has no default, so "advisor" without a numeric segment does not match this
                // destination.
                composable("advisor/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("advisor/{id}")) { AdvisorDetailDestination(nav)(this, it) }

                // ── 元能力：案例 / 方案 ──
                composable("cases", deepLinks = cyDeepLink("cases")) { CasesDestination(nav)(this, it) }
                composable("solutions", deepLinks = cyDeepLink("solutions")) { SolutionsDestination(nav)(this, it) }
                // The detail screen reads its Long id from the entry passed to Content.
                composable("solution/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("solution/{id}")) { with(AppNavSolutionDetailDestination(nav)) { Content(it) } }
                composable("messages", deepLinks = cyDeepLink("messages")) { with(AppNavMessagesDestination(nav)) { Content(it) } }

                composable("demand-post", deepLinks = cyDeepLink("demand-post")) { with(AppNavDemandPostDestination(nav)) { Content(it) } }
                composable("demands", deepLinks = cyDeepLink("demands")) { with(AppNavDemandsDestination(nav)) { Content(it) } }
                composable("demand-market", deepLinks = cyDeepLink("demand-market")) { with(AppNavDemandMarketDestination(nav)) { Content(it) } }
                composable("contracts", deepLinks = cyDeepLink("contracts")) { ContractsRoute(this, nav, it) }
                composable("task-detail/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("task-detail/{id}")) { TaskDetailRoute(this, nav, it) }
                composable("workspace/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("workspace/{id}")) { WorkspaceRoute(this, nav, it) }
                composable("project/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("project/{id}")) { ProjectRoute(this, nav, it) }
                composable("version-detail/{projectId}/{versionId}", arguments = listOf(
                    navArgument("projectId") { type = NavType.LongType },
                    navArgument("versionId") { type = NavType.LongType }
                ), deepLinks = cyDeepLink("version-detail/{projectId}/{versionId}")) { VersionDetailRoute(this, nav, it) }
                composable("tasks", deepLinks = cyDeepLink("tasks")) { with(AppNavTasksEntry(nav)) { Content(it) } }
                composable("join?pid={pid}&pwd={pwd}&name={name}", arguments = listOf(
                    navArgument("pid") { type = NavType.LongType; defaultValue = 0L },
                    navArgument("pwd") { type = NavType.StringType; defaultValue = "" },
                    navArgument("name") { type = NavType.StringType; defaultValue = "" }
                ), deepLinks = cyDeepLink("join?pid={pid}&pwd={pwd}&name={name}")) { with(AppNavJoinEntry(nav)) { Content(it) } }
                composable("task-create/{projectId}", arguments = listOf(navArgument("projectId") { type = NavType.LongType }), deepLinks = cyDeepLink("task-create/{projectId}")) { with(AppNavTaskCreateEntry(nav)) { Content(it) } }
                composable("business/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("business/{id}")) { with(AppNavBusinessEntry(nav)) { Content(it) } }
                composable("demand/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("demand/{id}")) { with(AppNavDemandEntry(nav)) { Content(it) } }
                composable("demand-solution/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("demand-solution/{id}")) { with(DemandSolutionDestination(nav)) { invoke(it) } }
                composable("contract/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("contract/{id}")) { with(ContractDetailDestination(nav)) { invoke(it) } }

                // ── 法务 / 证书 ──
                composable("legal/privacy", deepLinks = cyDeepLink("privacy")) { with(LegalPrivacyDestination(nav)) { invoke(it) } }
                composable("legal/agreement", deepLinks = cyDeepLink("agreement")) { with(LegalAgreementDestination(nav)) { invoke(it) } }
                composable("account/deletion", deepLinks = cyDeepLink("deletion")) { with(AccountDeletionDestination(nav)) { invoke(it) } }
                composable("certs", deepLinks = cyDeepLink("certs")) { with(IpOverviewDestination(nav)) { invoke(it) } }
                // Like the other detail routes, cert/{id} requires a Long id segment.
                composable("cert/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType }), deepLinks = cyDeepLink("cert/{id}")) { with(IpDetailDestination(nav)) { invoke(it) } }
            }

            // 仅在 Tab 页且开关打开时显示服务入口
            if (showBar && serviceFabOn) {
                // Drawn after the NavHost inside the Box, so it layers above the page; it shows
                // only on tab pages with the setting switched on.
                ServiceFabOverlay(onClick = { nav.navigate("ai-chat") { launchSingleTop = true } })
            }
        }
    }
}

fun NavHostController.switchTab(route: String) {
    // Comparing with isTab rather than by plain equality also treats a tab opened with query
    // arguments as already shown.
    if (isTab(currentDestination?.route, route)) return
    // 切 Tab：保留 home 作为栈底，避免重复压栈
    navigate(route) {
        // Pops every entry above "home" but keeps home, then pushes the tab. From home → profile →
        // service/{id}, tapping 我的 leaves home → profile-detail; tapping 发现 pops back to home, and
        // launchSingleTop stops home being pushed twice.
        popUpTo("home") { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Matches the exact route or the route followed by "?", so "profile-detail" is never taken for the
 * "profile" tab, because "profile-detail" does not start with "profile?"; a null current gives
 * false.
 */
fun isTab(current: String?, tab: String): Boolean =
    current == tab || (current?.startsWith("$tab?") == true)
