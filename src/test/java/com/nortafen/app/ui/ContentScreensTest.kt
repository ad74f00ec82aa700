package com.nortafen.app.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.test.core.app.ApplicationProvider
import com.nortafen.app.json.JSONObject
import com.nortafen.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Routes of the discovery area: cases, solutions, solution detail and share, advisors, messages. */
class ContentScreensTest : RouteTest() {
    private lateinit var nav: NavHostController
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Adds placeholder destinations, so a tap that navigates to one shows "→ <route with its arguments>". */
    private fun stub(vararg patterns: String) = rule.runOnIdle {
        patterns.forEach { p ->
            nav.graph.addDestination(ComposeNavigator.Destination(nav.navigatorProvider.getNavigator(ComposeNavigator::class.java)) { e ->
                @Suppress("DEPRECATION")
                Text("→ " + p.replace(Regex("\\{(\\w+)\\}")) { m -> e.arguments?.get(m.groupValues[1]).toString() })
            }.apply { route = p })
        }
    }

    /** A sheet still closing when a test ends would keep the next test's Compose from going idle. */
    @After
    fun settle() = rule.waitForIdle()

    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()
    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun casesListOpensACaseAndSharesItsLink() {
        showRoute("cases", "cases") { n, e -> nav = n; CasesDestination(n)(this, e) }
        waitForText("连锁茶饮会员系统")
        click("分享")
        waitForText("分享至")
        assertTrue(rule.onAllNodesWithText("微信好友").fetchSemanticsNodes().isEmpty())
        click("复制链接")
        gone("分享至")
        assertEquals("https://www.portal.example/case.html?id=1", clipboard())
        click("五金厂设备看板")
        assertEquals("https://www.contentsite.example/case.html?id=2", started().dataString)
        scrollTo("已经到底了")
    }

    @Test
    fun casesLoadTheNextPage() {
        repeat(11) { i -> Backend.store.insert("kehuanli", JSONObject().put("anlimingcheng", "批量案例 $i").put("ud_shangjiazhuangtai_02276c", true)) }
        showRoute("cases", "cases") { n, e -> nav = n; CasesDestination(n)(this, e) }
        scrollTo("加载更多")
        click("加载更多")
        scrollTo("已经到底了")
        scrollTo("品牌商标布局")
    }

    @Test
    fun shareSheetMakesAPosterAndHandsTextToTheSystem() {
        showRoute("cases", "cases") { n, e -> nav = n; CasesDestination(n)(this, e) }
        waitForText("连锁茶饮会员系统")
        click("分享"); waitForText("生成分享图")
        click("生成分享图")
        gone("分享至")
        val poster = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", poster.type)
        click("分享"); waitForText("更多")
        click("更多")
        val text = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("连锁茶饮会员系统 · 客户案例\nhttps://www.portal.example/case.html?id=1"))
    }

    @Test
    fun solutionsFilterByIndustryAndOpenTheDetail() {
        showRoute("solutions", "solutions") { n, e -> nav = n; SolutionsDestination(n)(this, e) }
        waitForText("门店数字化方案")
        waitForText("工厂设备联网方案")
        assertTrue(rule.onAllNodesWithText("内部试验方案").fetchSemanticsNodes().isEmpty())
        stub("solution/{id}")
        click("制造")
        gone("门店数字化方案")
        click("工厂设备联网方案")
        waitForText("→ solution/2")
    }

    @Test
    fun solutionDetailShowsItsSectionsSharesAndLeadsToADemand() {
        showRoute("solution/{id}", "solution/1") { n, e -> nav = n; AppNavSolutionDetailDestination(n).run { Content(e) } }
        waitForText("门店数字化方案")
        waitForText("方案包含")
        waitForText("1. 挑战")
        scrollTo("企业官网建设")
        click("分享"); waitForText("分享至")
        click("复制链接")
        assertEquals("https://www.portal.example/detail.html?id=1", clipboard())
        stub("service/{id}")
        click("企业官网建设")
        waitForText("→ service/1")
    }

    @Test
    fun solutionDetailOfAnUnknownIdSaysSo() {
        showRoute("solution/{id}", "solution/99") { n, e -> nav = n; AppNavSolutionDetailDestination(n).run { Content(e) } }
        waitForText("该方案不存在或已下线")
    }

    @Test
    fun solutionShareMakesALinkForMyDemand() {
        loginDemo()
        showRoute("solution-share", "solution-share") { n, e -> nav = n; AppNavSolutionShareDestination(n)(this, e) }
        waitForText("门店会员系统")
        click("生成分享链接")
        waitForText("分享至")
        click("复制链接")
        assertTrue(clipboard(), clipboard().startsWith("https://www.portal.example/r/"))
    }

    @Test
    fun solutionShareWithoutLoginListsNothing() {
        showRoute("solution-share", "solution-share") { n, e -> nav = n; AppNavSolutionShareDestination(n)(this, e) }
        waitForText("还没有可分方案的需求")
    }

    @Test
    fun advisorsBrowseByCategorySearchAndOpen() {
        showRoute("advisors", "advisors") { n, e -> nav = n; AdvisorsDestination(n)(this, e) }
        waitForText("林晓")
        click("顾问")
        gone("林晓")
        waitForText("周宁")
        click("全部")
        waitForText("林晓")
        rule.onNode(hasSetTextAction()).performTextInput("规划")
        gone("周宁")
        stub("advisor/{id}")
        click("林晓")
        waitForText("→ advisor/1")
    }

    @Test
    fun advisorsSearchWithNoMatchSaysSo() {
        showRoute("advisors", "advisors") { n, e -> nav = n; AdvisorsDestination(n)(this, e) }
        waitForText("林晓")
        rule.onNode(hasSetTextAction()).performTextInput("区块链")
        waitForText("没有找到「区块链」相关的顾问")
    }

    @Test
    fun advisorDetailShowsProfileQrAndRelations() {
        showRoute("advisor/{id}", "advisor/1") { n, e -> nav = n; AdvisorDetailDestination(n)(this, e) }
        waitForText("十年企业服务经验。")
        waitForText("个人二维码")
        waitForText("企业微信")
        waitForText("企业官网建设")
        waitForText("连锁茶饮会员系统")
        waitForText("门店数字化方案")
        waitForText("官网备案要准备什么")
        stub("demand-post")
        rule.onAllNodesWithText("免费评估需求")[0].performScrollTo().performClick()
        waitForText("→ demand-post")
    }

    @Test
    fun advisorDetailOfAnUnknownIdSaysSo() {
        showRoute("advisor/{id}", "advisor/99") { n, e -> nav = n; AdvisorDetailDestination(n)(this, e) }
        waitForText("没有找到这位服务顾问")
    }

    @Test
    fun messagesShowToDosAndExpiringItems() {
        loginDemo()
        showRoute("messages", "messages") { n, e -> nav = n; AppNavMessagesDestination(n).run { Content(e) } }
        waitForText("待办提醒")
        waitForText("星河官网")
        waitForText("天到期", substring = true)
        stub("business")
        rule.onAllNodesWithText("星河官网")[0].performScrollTo().performClick()
        waitForText("→ business")
    }

    @Test
    fun messagesAskToTurnNotificationsOn() {
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        showRoute("messages", "messages") { n, e -> nav = n; AppNavMessagesDestination(n).run { Content(e) } }
        waitForText("通知未开启")
        click("去开启 ›")
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
    }
}
