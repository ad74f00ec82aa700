/*
 * Exercises demand posting, listing, the market, details and the AI group chat through their
 * links, seeding and reading rows in Backend.store around the UI steps. Form helpers address edit
 * fields by index, so the indexes follow the order of the post form's fields: name 0, description
 * 1, period 2, contact 3, phone 4. List and market tests keep the activity returned by open so
 * they can press back between screens. The chat tests also check AiGroupStore, which keeps the
 * chat history apart from the screen.
 */
package com.nortafen.app.ui

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.nortafen.app.data.AiGroupStore
import org.json.JSONObject
import com.nortafen.backend.Backend
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Routes of the demands and AI area, opened by their links: post, my demands, market, detail, solution, AI chat. */
class DemandScreensTest : RouteTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // Nodes inside a scrolling list or form are scrolled into view first; top-bar nodes have nothing to scroll.
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Indexes into all editable nodes and scrolls the chosen one into view when it is inside the
     * form.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i].apply { runCatching { performScrollTo() } }
    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the first node with an index-scroll action, a lazy list, until the text is composed;
     * substring is off by default, so the whole text must match.
     */
    private fun scrollTo(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring = substring))
    /**
     * single() fails if no demand, or more than one, carries the name.
     */
    private fun demand(name: String) = Backend.store.find("xuqiu", "xuqiumingcheng" to name).single()

    /** Fills the post form with valid values, the agreement left unticked. */
    private fun fillPost(name: String) {
        field(0).performTextInput(name)
        click("软件开发")
        field(1).performTextInput("需要会员、预约、支付三块功能，给三家门店使用。")
        // Brings the period section on screen before its budget chip is tapped.
        rule.onAllNodesWithText("期望周期（选填）")[0].performScrollTo()
        click("1-3 万")
        field(2).performTextInput("6 周")
        // Index 3, the contact, is left with the account's prefilled name.
        field(4).performTextInput("13800000000")
    }

    /**
     * Picks the first clickable node with no text, editable text or content description, which on
     * the post form is the agreement box; the three keyNotDefined checks keep buttons, fields and
     * icons out.
     */
    private fun tickAgreement() = rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))[0].apply { runCatching { performScrollTo() } }.performClick()

    // ── demand-post ──

    @Test
    fun postDemandAiDraftsTheDescriptionFromTheName() {
        loginDemo()
        open("nortafen://demand-post")
        waitForText("发布需求")
        field(0).performTextInput("门店预约小程序")
        click("AI 帮我写")
        waitForText("已按需求名称与分类生成，可自行修改")
        // The drafted description must contain the section heading and repeat the typed name.
        field(1).assert(hasText("【需求 / 场景】", substring = true)).assert(hasText("需求名称：门店预约小程序", substring = true))
    }

    @Test
    fun postDemandCreatesItWithContactAndPhone() {
        loginDemo()
        open("nortafen://demand-post")
        // Waiting for the prefilled contact keeps fillPost from typing before the form has loaded
        // the account.
        waitForText("演示用户")
        fillPost("门店预约小程序开发")
        tickAgreement()
        click("提交需求")
        waitForText("需求已发布")
        val row = demand("门店预约小程序开发")
        waitForText("需求编号 #${row.optLong("id")}", substring = true)
        // Each stored column is compared as text; the category is stored by its code, and the
        // owner as account 1.
        assertEquals(listOf("演示用户", "13800000000", "1-3 万", "6 周", "SOFTWARE_DEV", "1"),
            listOf("lianxiren", "dianhua", "ud_yusuanjine_3a6d25", "yushangxianshijian", "demand_category_code", "account_account").map { row.opt(it).toString() })
        click("查看我的需求")
        waitForText("我的需求")
        // The new demand may need the list to load before it can be scrolled to, so the scroll is
        // retried.
        rule.waitUntil(8000) { runCatching { scrollTo("门店预约小程序开发") }.isSuccess }
    }

    @Test
    fun postDemandChecksNameDescriptionAndAgreement() {
        open("nortafen://demand-post")
        waitForText("发布需求")
        // Three characters fail the four-character name rule; appending 开发 gives five, which
        // passes.
        field(0).performTextInput("小程序")
        click("提交需求")
        waitForText("需求名称至少 4 个字")
        field(0).performTextInput("开发")
        click("软件开发"); field(3).performTextInput("林先生"); field(4).performTextInput("13800000000")
        field(1).performTextInput("做个小程序")
        click("提交需求")
        // 做个小程序 is five characters, as the message counts; the 21 characters appended next bring
        // it to 26, past the minimum of 20.
        waitForText("详细描述至少 20 个字（现在 5 字）")
        field(1).performTextInput("，要会员、预约、支付三块功能，三家门店使用")
        click("提交需求")
        waitForText("请先勾选确认")
        // Nothing may be stored under the full name while the agreement is unticked.
        assertTrue(Backend.store.find("xuqiu", "xuqiumingcheng" to "小程序开发").isEmpty())
    }

    // ── demands ──

    @Test
    fun myDemandsFilterByStatusAndOpenOne() {
        loginDemo()
        val main = open("nortafen://demands").get()
        waitForText("门店会员系统")
        // In the default view two other demands must not show.
        assertTrue(shown("AI 合同审查") && !shown("外卖小程序开发") && !shown("订单页希望显示发票状态"))
        click("已完成 1")
        gone("门店会员系统")
        click("AI 合同审查")
        waitForText("我发布的")
        // Back returns to the list, whose market tab then shows all four demands.
        main.onBackPressedDispatcher.onBackPressed()
        click("需求市场")
        waitForText("共 4 条需求")
    }

    @Test
    fun myDemandsPageBySix() {
        // Six new demands for account 1 push its list onto a second page, which moves an older
        // demand there.
        repeat(6) { i -> Backend.store.insert("xuqiu", JSONObject().put("xuqiumingcheng", "批量需求 $i").put("demand_status_code", "NEW").put("account_account", 1)) }
        loginDemo()
        open("nortafen://demands")
        waitForText("批量需求 5")
        scrollTo("1 / 2")
        assertTrue(!shown("AI 合同审查"))
        click("下一页")
        waitForText("2 / 2")
        scrollTo("AI 合同审查")
    }

    @Test
    fun myDemandsEmptyShowsHelpCards() {
        // Deletes every demand of account 1, which leaves its list empty.
        Backend.store.rows("xuqiu").removeAll { it.optLong("account_account") == 1L }
        loginDemo()
        open("nortafen://demands")
        waitForText("马上发布")
        scrollTo("需求匹配流程")
        scrollTo("需要帮忙梳理需求？")
        scrollTo("免责说明")
    }

    @Test
    fun myDemandsNeedLogin() {
        open("nortafen://demands")
        waitForText("登录后可查看自己发布过的需求与处理进度。")
        assertTrue(!shown("门店会员系统"))
    }

    // ── demand-market ──

    @Test
    fun marketFiltersByCategoryKeywordAndSort() {
        open("nortafen://demand-market")
        waitForText("共 4 条需求")
        click("品牌设计")
        waitForText("共 1 条需求")
        assertTrue(shown("企业宣传册设计") && !shown("外卖小程序开发"))
        click("全部")
        // The search field only appears after the search icon is tapped.
        rule.onAllNodesWithContentDescription("搜索")[0].performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("会员")
        waitForText("共 1 条需求")
        assertTrue(shown("门店会员系统") && !shown("外卖小程序开发"))
    }

    @Test
    fun marketSortsAndOpensPostMyDemandsAndADemand() {
        val main = open("nortafen://demand-market").get()
        waitForText("共 4 条需求")
        // The title of the topmost demand card on screen.
        val first = { listOf("外卖小程序开发", "企业宣传册设计", "门店会员系统", "AI 合同审查").flatMap { t ->
            rule.onAllNodesWithText(t).fetchSemanticsNodes().map { t to it.boundsInRoot.top } }.minByOrNull { it.second }?.first }
        // The newest demand is on top by default; the earliest-posted sort puts the other end on
        // top.
        assertEquals("AI 合同审查", first())
        click("最早发布")
        rule.waitUntil(5000) { first() == "外卖小程序开发" }
        click("外卖小程序开发"); waitForText("需求附件"); main.onBackPressedDispatcher.onBackPressed()
        click("＋ 发布"); waitForText("提交需求"); main.onBackPressedDispatcher.onBackPressed()
        click("我的需求"); waitForText("登录后可查看自己发布过的需求与处理进度。")
    }

    // ── demand/{id} and demand-solution/{id} ──

    @Test
    fun demandDetailShowsProgressAndRelatedAndOpensTheWholeSolution() {
        // Gives demand 3 an HTML solution that includes a table; its cell text must show once the
        // full solution is expanded.
        Backend.store.byId("xuqiu", 3)!!.put("ud_wangyebanjiejuefangan_3facfa",
            "<h2>方案</h2><p>会员中台 + 小程序。</p><table><tr><th>阶段</th><th>周期</th></tr><tr><td>一期 会员中台</td><td>4 周</td></tr></table>")
        loginDemo()
        open("nortafen://demand/3")
        waitForText("门店会员系统")
        assertTrue(shown("我发布的") && shown("下一步：") && shown("AI 解决方案") && shown("外卖小程序开发") && shown("企业宣传册设计"))
        click("展开查看完整方案")
        waitForText("一期 会员中台")
        assertTrue(shown("4 周"))
    }

    @Test
    fun demandDetailSharesTheSolutionLink() {
        loginDemo()
        open("nortafen://demand/3")
        waitForText("门店会员系统")
        click("分享")
        waitForText("复制链接")
        click("复制链接")
        gone("复制链接")
        // Sharing must create exactly one share_link row for demand 3, and the copied URL must end
        // with its code.
        val code = Backend.store.find("share_link", "demand_id" to 3L).single().optString("code")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()
        assertEquals("https://www.portal.example/r/$code", clip)
    }

    @Test
    fun demandDetailForAVisitorOffersTheAdvisorAndShowsTheAttachment() {
        open("nortafen://demand/1")
        waitForText("外卖小程序开发")
        assertTrue(shown("需求附件") && !shown("AI 解决方案") && !shown("我发布的"))
        // The displayed 020-55501234 becomes tel:02055501234, with the dash removed.
        click("联系平台顾问 · 020-55501234")
        assertEquals("tel:02055501234", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun demandDetailOfAMissingDemandSaysSo() {
        open("nortafen://demand/99")
        waitForText("没有找到该需求（可能已删除或权限不足）")
    }

    @Test
    fun demandSolutionWithoutASolutionSaysSo() {
        open("nortafen://demand-solution/1")
        // Demand 1 has no solution that can be read here.
        waitForText("没有读到方案（可能还未生成，或仅需求发布人可见）")
    }

    // ── ai-chat ──

    @Test
    fun aiChatFromTheServiceButtonAnswersAQuickPromptNamingTheQuestion() {
        loginDemo()
        open()
        // The chat is reached from the service button instead of a link.
        rule.onAllNodesWithContentDescription("服务 · AI 智能导购")[0].performClick()
        waitForText("你好，我是群里的 AI 规划师", substring = true)
        click("商标注册多少钱")
        waitForText("关于「商标注册多少钱」", substring = true)
        assertTrue(shown("知产顾问"))
    }

    @Test
    fun aiChatMentionedAgentHandsOverAndDeepThinkIsSent() {
        loginDemo()
        open("nortafen://ai-chat")
        waitForText("直接说事，或 @ 指定顾问")
        // Opens the mention list, picks an agent and turns on deep thinking before sending.
        click("@")
        click("@品牌顾问")
        click("深度思考")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("商标注册多少钱")
        click("发送")
        waitForText("（深度思考）知产顾问：关于「商标注册多少钱」", substring = true)
        // The answer comes from another agent, and the chat is expected to say that agent took
        // over.
        scrollTo("已请知产顾问接手")
        scrollTo("这块归知产顾问管", substring = true)
    }

    @Test
    fun aiChatAsksAboutAnAttachedFile() {
        loginDemo()
        val main = open("nortafen://ai-chat").get()
        waitForText("直接说事，或 @ 指定顾问")
        rule.onAllNodesWithContentDescription("添加附件")[0].performClick()
        val uri = Uri.parse("content://files/brief.txt")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("门店会员需求说明".toByteArray()))
        // Takes the picker request started by the attachment tap and answers it with the
        // registered text file.
        val asked = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForText(".bin", substring = true)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("帮我看看这份资料")
        click("发送")
        waitForText("已收到 1 个附件", substring = true)
        assertTrue(shown("针对「帮我看看这份资料」") && shown("已上传"))
    }

    @Test
    fun aiChatReadsAReplyAloudKeepsAndClearsTheHistory() {
        loginDemo()
        open("nortafen://ai-chat")
        waitForText("你好，我是群里的 AI 规划师", substring = true)
        click("商标注册多少钱")
        waitForText("关于「商标注册多少钱」", substring = true)
        // Taps the last read-aloud button, the one under the newest reply.
        rule.onAllNodesWithText("朗读").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        // Idles the main looper on each check so the posted toast gets shown, then looks for the
        // speech-engine message.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast()?.startsWith("语音引擎") == true }
        // The reply is kept in the store, and clearing the record must empty it.
        assertTrue(AiGroupStore.load("p1").any { it.text.contains("关于「商标注册多少钱」") })
        rule.onAllNodesWithContentDescription("清空记录")[0].performClick()
        gone("关于「商标注册多少钱」")
        assertTrue(AiGroupStore.load("p1").isEmpty())
    }
}
