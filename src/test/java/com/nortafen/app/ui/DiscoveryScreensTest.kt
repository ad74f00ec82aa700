package com.nortafen.app.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import com.nortafen.app.data.DemandDraft
import com.nortafen.app.ui.screens.HomeScreen
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Discovery routes: home, landings, search, market, app market and service detail. */
@Config(qualifiers = "w400dp-h860dp")
class DiscoveryScreensTest : RouteTest() {
    private lateinit var nav: NavHostController

    /** Adds placeholder destinations, so a tap that navigates to one shows "→ <route with its arguments>". */
    private fun stub(vararg patterns: String) = rule.runOnIdle {
        patterns.forEach { p ->
            nav.graph.addDestination(ComposeNavigator.Destination(nav.navigatorProvider.getNavigator(ComposeNavigator::class.java)) { e ->
                @Suppress("DEPRECATION")
                Text("→ " + p.replace(Regex("\\{(\\w+)\\}")) { m -> e.arguments?.get(m.groupValues[1]).toString() })
            }.apply { route = p })
        }
    }

    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    /** Waits until the page's lazy list holds [text] (loaded data) and scrolls it into view. */
    private fun scrollTo(text: String) = rule.waitUntil(8000) {
        runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }
    /** Types into the page's first text field and lets the search debounce run out. */
    private fun type(text: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun showHome() = showRoute("home", "home") { n, _ ->
        nav = n
        HomeScreen(
            onOpenCategory = { n.navigate("cat/$it") },
            onOpenService = { n.navigate(Routes.service(it)) },
            onOpenMarket = { n.navigate("market") },
            onSearch = { n.navigate(Routes.search(it)) },
            onOpenLogin = { n.navigate("login") },
            onOpenTag = { n.navigate(Routes.solution(it)) },
        )
    }

    // ── home ──

    @Test
    fun homeShowsSlidesFeaturedServicesSolutionsAndCasesAndOpensAService() {
        showHome()
        waitForText("企业服务一站办")
        scrollTo("企业官网建设")
        scrollTo("品牌商标布局")
        stub("service/{id}", "solution/{id}")
        scrollTo("门店数字化方案")
        click("门店数字化方案")
        waitForText("→ solution/1")
        rule.runOnIdle { nav.popBackStack() }
        scrollTo("企业官网建设")
        click("企业官网建设")
        waitForText("→ service/1")
    }

    @Test
    fun homeModuleTabsLoadTheModuleServicesAndCategories() {
        showHome()
        stub("service/{id}", "cat/{id}")
        click("AI 落地")
        waitForText("AI 落地精选")
        scrollTo("AI 客服落地")
        click("AI 客服落地")
        waitForText("→ service/3")
        rule.runOnIdle { nav.popBackStack() }
        waitForText("企服市场")
        click("企服市场")
        waitForText("企服市场精选")
        click("知识产权")
        waitForText("→ cat/519")
    }

    // ── landings ──

    @Test
    fun devLandingListsItsCategoryServicesAndOpensOne() {
        showRoute("dev", "dev") { n, e -> nav = n; DevLandingComposable(n).invoke(this, e) }
        waitForText("用标准化交付", substring = true)
        scrollTo("企业官网建设")
        assertFalse(shown("商标注册申请"))
        stub("service/{id}")
        click("企业官网建设")
        waitForText("→ service/1")
    }

    @Test
    fun aiLandingListsTheServicesOfItsKeyword() {
        showRoute("ai", "ai") { n, e -> nav = n; AiLandingRoute(this, n, e) }
        scrollTo("AI 客服落地")
        stub("service/{id}")
        click("AI 客服落地")
        waitForText("→ service/3")
    }

    @Test
    fun staffLandingWithoutServicesSaysSo() {
        showRoute("staff", "staff") { n, e -> nav = n; StaffLandingDestination(n)(this, e) }
        scrollTo("暂时没有相关服务")
    }

    // ── search ──

    @Test
    fun searchTypingFindsServicesAndCasesAndOpensAService() {
        showRoute("search?q={q}", "search?q=") { n, e -> nav = n; with(AppNavSearchEntry(n)) { Content(e) } }
        waitForText("试试这些关键词")
        type("商标")
        waitForText("品牌商标布局")
        waitForText("服务 · 1")
        stub("service/{id}")
        click("商标注册申请")
        waitForText("→ service/2")
    }

    @Test
    fun blankSearchShowsHotKeywordsAndSendsNothing() {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            showRoute("search?q={q}", "search?q=") { n, e -> nav = n; with(AppNavSearchEntry(n)) { Content(e) } }
            waitForText("试试这些关键词")
            type("   ")
            rule.waitForIdle()
        } finally { System.setOut(console) }
        assertFalse(out.toString().contains("graphql"))
        assertFalse(shown("服务 ·"))
    }

    // ── market ──

    @Test
    fun marketBrowsesACategoryWithSubsAndSortAndOpensAService() {
        showRoute("market?cat={cat}&sub={sub}&q={q}", "market?cat=519") { n, e -> nav = n; with(MarketDestination(n)) { invoke(e) } }
        waitForText("商标注册申请")
        waitForText("价格最低")
        click("专利申请")
        waitForText("没有找到相关服务")
        click("商标注册")
        waitForText("商标注册申请")
        stub("service/{id}")
        click("商标注册申请")
        waitForText("→ service/2")
    }

    @Test
    fun marketHomeShowsFeaturedAndTheAppMarketCellOpensApps() {
        showRoute("market?cat={cat}&sub={sub}&q={q}", "market") { n, e -> nav = n; with(MarketDestination(n)) { invoke(e) } }
        waitForText("推荐服务")
        waitForText("企业官网建设")
        stub("apps")
        click("应用市场")
        waitForText("→ apps")
    }

    // ── app market ──

    @Test
    fun appMarketBrowsesByCategoryAndOpensAnApp() {
        showRoute("apps", "apps") { n, e -> nav = n; with(AppMarketDestination(n)) { invoke(e) } }
        waitForText("功能组件")
        click("功能组件")
        waitForText("短信验证码组件")
        stub("service/{id}", "demand-post")
        click("短信验证码组件")
        waitForText("→ service/4")
        rule.runOnIdle { nav.popBackStack() }
        scrollTo("AI能力")
        click("AI能力")
        waitForText("这个类目下暂时没有应用")
        click("发布需求")
        waitForText("→ demand-post")
    }

    // ── service detail ──

    @Test
    fun serviceDetailSelectsASkuAndBuyOpensCheckout() {
        showRoute("service/{id}", "service/1") { n, e -> nav = n; ServiceDetailRoute(this, n, e) }
        waitForText("响应式企业官网，含后台与备案指导。", substring = true)
        scrollTo("基础版")
        stub("checkout/{pid}/{sku}")
        click("专业版")
        waitForText("已选：专业版")
        click("立即购买")
        waitForText("→ checkout/1/2")
    }

    @Test
    fun serviceDetailShareOpensTheShareSheet() {
        showRoute("service/{id}", "service/2") { n, e -> nav = n; ServiceDetailRoute(this, n, e) }
        waitForText("商标注册申请")
        click("分享")
        waitForText("复制链接")
    }

    @Test
    fun serviceDetailWithoutAPriceOffersADemandAndAMissingOneSaysSo() {
        showRoute("service/{id}", "service/3") { n, e -> nav = n; ServiceDetailRoute(this, n, e) }
        waitForText("该规格需先咨询顾问")
        stub("demand-post")
        click("发布需求")
        waitForText("→ demand-post")
        assertEquals("咨询：AI 客服落地", DemandDraft.take()?.name)
        rule.runOnIdle { nav.navigate("service/99") }
        waitForText("该服务不存在或已下架")
    }
}
