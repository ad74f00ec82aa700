package com.nortafen.app.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Discovery routes: home, landings, search, market, app market and service detail, opened by their links. */
@Config(qualifiers = "w400dp-h860dp")
class DiscoveryScreensTest : RouteTest() {

    /**
     * Waits for the text, then clicks the first match. The scroll is wrapped in runCatching
     * because performScrollTo throws on a node with no scrollable parent, and such nodes should
     * still be clicked.
     */
    private fun click(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    /** Waits until the page's lazy list holds [text] (loaded data) and scrolls it into view. */
    private fun scrollTo(text: String) = rule.waitUntil(8000) {
        // Retries until the scroll succeeds or 8 seconds pass. performScrollToNode fails while no
        // item matches, so success means the data arrived. Only the first node with a
        // scroll-to-node action is searched.
        runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }
    /** Types into the page's first text field and lets the search debounce run out. */
    private fun type(text: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        rule.waitForIdle()
        // idleFor moves the main looper's clock forward 600 ms, so callbacks posted with delays up
        // to that length run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }
    /**
     * Checks the current tree once, without waiting, and matches substrings, so a negative result
     * only covers what is composed at that moment.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // ── home ──

    @Test
    fun homeShowsSlidesFeaturedServicesSolutionsAndCasesAndOpensAService() {
        // Keeps the activity so the test can press back through its dispatcher between the two
        // detail screens.
        val app = open().get()
        waitForText("企业服务一站办")
        // Scrolling to each item in turn confirms that the featured services, solutions and cases
        // all loaded into the home list.
        scrollTo("企业官网建设")
        scrollTo("品牌商标布局")
        scrollTo("门店数字化方案")
        click("门店数字化方案")
        waitForText("免费评估需求")
        app.onBackPressedDispatcher.onBackPressed()
        // After going back, the home list is scrolled again before the service can be clicked.
        scrollTo("企业官网建设")
        click("企业官网建设")
        waitForText("立即购买")
    }

    @Test
    fun homeModuleTabsLoadTheModuleServicesAndCategories() {
        val app = open().get()
        waitForText("企业服务一站办")
        // The message icon has no text, so it is found by its content description.
        rule.onAllNodesWithContentDescription("消息")[0].performClick()
        waitForText("消息中心")
        app.onBackPressedDispatcher.onBackPressed()
        click("AI 落地")
        waitForText("AI 落地精选")
        scrollTo("AI 客服落地")
        click("AI 客服落地")
        waitForText("该规格需先咨询顾问")
        app.onBackPressedDispatcher.onBackPressed()
        click("企服市场")
        waitForText("企服市场精选")
        click("知识产权")
        waitForText("商标注册申请")
        waitForText("价格最低")
    }

    @Test
    fun homeToDoCardCountsUnpaidOrdersAndExpiringBusinessesAndOpensThem() {
        loginDemo()
        val app = open().get()
        scrollTo("30 天内到期的业务")
        // Each matcher needs a label and its count on the same node, so the card must show 2
        // unpaid orders and 1 business expiring within 30 days for the demo account.
        assertTrue(rule.onAllNodes(hasText("待付款订单") and hasText("2")).fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodes(hasText("30 天内到期的业务") and hasText("1")).fetchSemanticsNodes().isNotEmpty())
        click("去支付 ›")
        // The orders page reached from the card shows 4 orders, not only the 2 unpaid ones counted
        // on the card.
        waitForText("4 单")
        app.onBackPressedDispatcher.onBackPressed()
        click("去续费 ›")
        waitForText("星河官网")
    }

    // ── landings ──

    @Test
    fun devLandingListsItsCategoryServicesAndOpensOne() {
        open("nortafen://dev")
        waitForText("用标准化交付", substring = true)
        scrollTo("企业官网建设")
        // A service from another category must not be composed on this landing.
        assertFalse(shown("商标注册申请"))
        click("企业官网建设")
        waitForText("立即购买")
    }

    @Test
    fun aiLandingListsTheServicesOfItsKeyword() {
        open("nortafen://ai")
        scrollTo("AI 客服落地")
        click("AI 客服落地")
        waitForText("该规格需先咨询顾问")
    }

    @Test
    fun staffLandingWithoutServicesSaysSo() {
        open("nortafen://staff")
        // The empty-state text is an item of the scrollable list, so it is reached by scrolling
        // rather than by waiting.
        scrollTo("暂时没有相关服务")
    }

    // ── search ──

    @Test
    fun searchTypingFindsServicesAndCasesAndOpensAService() {
        open("nortafen://search")
        waitForText("试试这些关键词")
        type("商标")
        waitForText("品牌商标布局")
        // The results header counts one service for this keyword.
        waitForText("服务 · 1")
        click("商标注册申请")
        waitForText("立即购买")
    }

    @Test
    fun blankSearchShowsHotKeywordsAndSendsNothing() {
        open("nortafen://search")
        waitForText("试试这些关键词")
        val out = ByteArrayOutputStream()
        val console = System.out
        // Standard output is redirected with auto-flush, so anything printed while blank input is
        // typed lands in out. The finally block restores the console even if typing throws.
        System.setOut(PrintStream(out, true))
        try {
            type("   ")
            rule.waitForIdle()
        } finally { System.setOut(console) }
        // Passes when nothing containing graphql was printed and no results header is shown.
        assertFalse(out.toString().contains("graphql"))
        assertFalse(shown("服务 ·"))
    }

    // ── market ──

    @Test
    fun marketBrowsesACategoryWithSubsAndSortAndOpensAService() {
        open("nortafen://market")
        click("知识产权")
        waitForText("商标注册申请")
        waitForText("价格最低")
        click("专利申请")
        // The patent sub-category shows the empty message, while the trademark sub-category chosen
        // next lists the trademark service.
        waitForText("没有找到相关服务")
        click("商标注册")
        click("商标注册申请")
        waitForText("立即购买")
    }

    @Test
    fun marketHomeShowsFeaturedAndTheAppMarketCellOpensApps() {
        open("nortafen://market")
        waitForText("推荐服务")
        waitForText("企业官网建设")
        click("应用市场")
        waitForText("功能组件")
    }

    // ── app market ──

    @Test
    fun appMarketBrowsesByCategoryAndOpensAnApp() {
        val app = open("nortafen://apps").get()
        click("功能组件")
        click("短信验证码组件")
        waitForText("应用市场产品需顾问报价")
        app.onBackPressedDispatcher.onBackPressed()
        // Back returns to the category list, where the later category has to be scrolled into
        // view.
        scrollTo("AI能力")
        click("AI能力")
        waitForText("这个类目下暂时没有应用")
        click("发布需求")
        waitForText("需求名称 *")
    }

    // ── service detail ──

    @Test
    fun serviceDetailSelectsASkuAndBuyOpensCheckout() {
        loginDemo()
        open("nortafen://service/1")
        waitForText("响应式企业官网，含后台与备案指导。", substring = true)
        scrollTo("基础版")
        // Choosing the second SKU updates the selection label, and checkout then carries that SKU
        // name.
        click("专业版")
        waitForText("已选：专业版")
        click("立即购买")
        waitForText("规格：专业版")
    }

    @Test
    fun serviceDetailWithoutAPriceOffersADemandAndAMissingOneSaysSo() {
        open("nortafen://service/3")
        waitForText("该规格需先咨询顾问")
        click("发布需求")
        waitForText("咨询：AI 客服落地")
        // A second activity is opened in the same test, this time on an id with no service.
        open("nortafen://service/99")
        waitForText("该服务不存在或已下架")
    }
}
