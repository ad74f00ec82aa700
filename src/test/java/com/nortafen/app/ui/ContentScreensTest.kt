/*
 * Opens discovery routes by their links against the seeded Backend.store, mostly without logging
 * in, and checks lists, details and the share sheet. Helpers read back what the UI leaves behind:
 * clipboard returns the copied text, and started pops the next activity the app launched from the
 * Robolectric shadow. Each started call consumes one launch, so calls must follow the order of the
 * taps. scrollTo works on the first scrollable node in the tree.
 */
package com.nortafen.app.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import com.nortafen.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Routes of the discovery area, opened by their nortafen:// links: cases, solutions, solution detail and share, advisors, messages. */
@Config(qualifiers = "w400dp-h860dp")
class ContentScreensTest : RouteTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A sheet still closing when a test ends would keep the next test's Compose from going idle. */
    @After
    fun settle() = rule.waitForIdle()

    /**
     * Uses the first scrollable node in the tree, so it only suits pages whose main list comes
     * first.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Waits up to 5 seconds until no node with the text remains.
     */
    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun casesListOpensACaseAndSharesItsLink() {
        open("nortafen://cases")
        waitForText("连锁茶饮会员系统")
        click("分享")
        waitForText("分享至")
        // The share sheet must not offer the WeChat friend target.
        assertTrue(rule.onAllNodesWithText("微信好友").fetchSemanticsNodes().isEmpty())
        click("复制链接")
        // Copying the link must also close the sheet.
        gone("分享至")
        assertEquals("https://www.portal.example/case.html?id=1", clipboard())
        click("五金厂设备看板")
        // Case 2 is opened by an activity launch carrying its own URL instead of inside the app.
        assertEquals("https://www.contentsite.example/case.html?id=2", started().dataString)
        scrollTo("已经到底了")
    }

    @Test
    fun casesLoadTheNextPage() {
        // Eleven extra cases, each with ud_shangjiazhuangtai_02276c set to true, push the list
        // past one page so load-more appears.
        repeat(11) { i -> Backend.store.insert("kehuanli", JSONObject().put("anlimingcheng", "批量案例 $i").put("ud_shangjiazhuangtai_02276c", true)) }
        open("nortafen://cases")
        scrollTo("加载更多")
        click("加载更多")
        scrollTo("已经到底了")
        // After the last page loads, a seeded case is still reachable by scrolling.
        scrollTo("品牌商标布局")
    }

    @Test
    fun shareSheetMakesAPosterAndHandsTextToTheSystem() {
        open("nortafen://cases")
        waitForText("连锁茶饮会员系统")
        click("分享"); waitForText("生成分享图")
        click("生成分享图")
        gone("分享至")
        // The launch is a chooser that wraps the real share intent in EXTRA_INTENT; the poster
        // share carries a PNG.
        assertEquals("image/png", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        click("分享"); waitForText("更多")
        click("更多")
        // The second launch, from More, shares text that starts with the case's title line
        // followed by its link.
        val text = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("连锁茶饮会员系统 · 客户案例\nhttps://www.portal.example/case.html?id=1"))
    }

    @Test
    fun solutionsFilterByIndustryAndOpenTheDetail() {
        open("nortafen://solutions")
        waitForText("门店数字化方案")
        waitForText("工厂设备联网方案")
        // An internal solution must not appear in the list.
        assertTrue(rule.onAllNodesWithText("内部试验方案").fetchSemanticsNodes().isEmpty())
        click("制造")
        // Picking the manufacturing filter must remove the retail solution before the other one is
        // opened.
        gone("门店数字化方案")
        click("工厂设备联网方案")
        waitForText("1. 价值")
    }

    @Test
    fun solutionDetailShowsItsSectionsSharesAndLeadsToAService() {
        open("nortafen://solution/1")
        waitForText("门店数字化方案")
        waitForText("方案包含")
        waitForText("1. 挑战")
        scrollTo("企业官网建设")
        // The solution also links a product taken off sale, which is left out.
        assertTrue(rule.onAllNodesWithText("旧版小程序模板").fetchSemanticsNodes().isEmpty())
        click("分享"); waitForText("分享至")
        click("复制链接")
        assertEquals("https://www.portal.example/detail.html?id=1", clipboard())
        click("企业官网建设")
        waitForText("专业版")
    }

    @Test
    fun solutionDetailOfAnUnknownIdSaysSo() {
        open("nortafen://solution/99")
        // Id 99 has no seeded solution, so the not-found message is expected.
        waitForText("该方案不存在或已下线")
    }

    @Test
    fun solutionShareMakesALinkForMyDemand() {
        loginDemo()
        open("nortafen://solution-share")
        waitForText("门店会员系统")
        click("生成分享链接")
        waitForText("分享至")
        click("复制链接")
        // The clipboard text doubles as the failure message.
        assertTrue(clipboard(), clipboard().startsWith("https://www.portal.example/r/"))
    }

    @Test
    fun solutionShareWithoutLoginListsNothing() {
        open("nortafen://solution-share")
        // Without a login there are no demands to share a solution from.
        waitForText("还没有可分方案的需求")
    }

    @Test
    fun advisorsBrowseByCategorySearchAndOpen() {
        open("nortafen://advisors")
        waitForText("林晓")
        click("顾问")
        gone("林晓")
        waitForText("周宁")
        click("全部")
        waitForText("林晓")
        rule.onNode(hasSetTextAction()).performTextInput("规划")
        // The keyword filter drops the advisor whose profile lacks the keyword.
        gone("周宁")
        click("林晓")
        waitForText("个人二维码")
    }

    @Test
    fun advisorsSearchWithNoMatchSaysSo() {
        open("nortafen://advisors")
        waitForText("林晓")
        rule.onNode(hasSetTextAction()).performTextInput("区块链")
        waitForText("没有找到「区块链」相关的顾问")
    }

    @Test
    fun advisorDetailShowsProfileQrAndRelationsAndLeadsToADemand() {
        open("nortafen://advisor/1")
        // Each text is awaited in turn, covering the profile, QR code, contact, linked product,
        // case, solution and post.
        listOf("十年企业服务经验。", "个人二维码", "企业微信", "企业官网建设", "连锁茶饮会员系统", "门店数字化方案", "官网备案要准备什么").forEach { waitForText(it) }
        click("免费评估需求")
        waitForText("需求名称 *")
    }

    @Test
    fun advisorDetailWithoutLinkedProductsStillShowsItsPosts() {
        open("nortafen://advisor/3")
        // Advisor 3 has no linked products, and its posts must still show.
        waitForText("小微企业季度报税清单")
    }

    @Test
    fun advisorDetailOfAnUnknownIdSaysSo() {
        open("nortafen://advisor/99")
        waitForText("没有找到这位服务顾问")
    }

    @Test
    fun messagesShowToDosAndExpiringItems() {
        loginDemo()
        open("nortafen://messages")
        waitForText("待办提醒")
        waitForText("天到期", substring = true)
        click("星河官网")
        waitForText("星河 商标（第 9 类）")
    }

    @Test
    fun messagesAskToTurnNotificationsOn() {
        // Notifications are turned off before opening, so the page shows its prompt.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        open("nortafen://messages")
        waitForText("通知未开启")
        click("去开启 ›")
        // The prompt is expected to open the app's notification settings.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
    }
}
