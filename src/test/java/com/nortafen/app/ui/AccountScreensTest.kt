package com.nortafen.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.nortafen.app.data.Identity
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Session
import com.nortafen.app.data.SessionGuard
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.backend.Backend
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Helpers shared by the account-area tests, which open their screens through MainActivity and a nortafen:// link. */
abstract class AccountTest : RouteTest() {
    protected val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The workspace snapshot and the ensured profile live in process-wide objects: start each test without them. */
    @Before
    fun freshCaches() { WorkspaceCache.invalidate(); Identity.reset() }

    /** Taps the first clickable node showing [text] (a title with the same text is skipped). */
    protected fun click(text: String) {
        waitForText(text)
        // performScrollTo fails when the node has no scrollable parent, so that failure is
        // swallowed and the click goes ahead.
        rule.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * The i-th editable field in composition order, scrolled into view when possible.
     */
    protected fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i].apply { runCatching { performScrollTo() } }
    /** Scrolls the page's list until a node containing [text] is composed. */
    protected fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))
    /**
     * Does not wait: it checks the nodes present now, matching by substring.
     */
    protected fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Taps the one clickable box with neither text nor description (a checkbox). */
    protected fun tick() = rule.onAllNodes(hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))[0].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Signs in without the UI using the demo password and saves the returned token and account.
     */
    protected fun login(phone: String) = runBlocking {
        val (token, account) = NortafenApi.loginWithPassword(phone, "demo1234", isPhone = true)
        Session.save(token, account)
    }
    /** The demo account's default profile becomes its second, unverified 个人 profile. */
    protected fun useUnverifiedProfile() { Backend.store.byId("account", 1)!!.put("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7", 2) }
}

/** Login, 我的, 控制台, company profile and real-name verification. */
@Config(qualifiers = "w400dp-h860dp")
class AccountScreensTest : AccountTest() {

    /**
     * Waits up to 5 s for the backend to record a code for this phone and returns the newest one,
     * so a resend yields the latest code.
     */
    private fun sentCode(phone: String): String {
        rule.waitUntil(5000) { Backend.store.rows("verification_code").any { it.optString("phone") == phone } }
        return Backend.store.rows("verification_code").last { it.optString("phone") == phone }.getString("code")
    }

    // ---- login ---------------------------------------------------------------------------------

    @Test
    fun codeLoginReturnsToTheScreenThatAskedForIt() {
        // The wallet needs a login, and after the code login the app comes back to it and shows
        // the balance.
        open("nortafen://wallet")
        click("去登录")
        waitForText("获取验证码")
        field(0).performTextInput("13800000000")
        click("获取验证码")
        field(1).performTextInput(sentCode("13800000000"))
        click("登录")
        waitForText("¥500")
    }

    @Test
    fun passwordLoginFromProfileSaysAWrongPasswordThenShowsTheAccountAndKeepsTheCredentialForSilentRelogin() {
        open("nortafen://profile-detail")
        click("登录 / 注册")
        click("密码登录")
        field(0).performTextInput("13800000000")
        // demo4321 is not the account's password (login uses demo1234), so the first attempt
        // fails.
        field(1).performTextInput("demo4321")
        click("登录")
        waitForText("手机号或密码错误")
        field(1).performTextReplacement("demo1234")
        click("登录")
        waitForText("演示用户")
        // After a rejected token, resolve succeeds because the password credential was kept.
        SessionGuard.onTokenRejected()
        assertTrue(runBlocking { SessionGuard.resolve() })
    }

    @Test
    fun weChatLoginSaysWeChatIsNotInstalled() {
        open("nortafen://login")
        // No WeChat client is installed on the test device, so the app says so and stays logged
        // out.
        click("微信登录")
        waitForText("未检测到微信客户端，请先安装微信，或改用手机号登录")
        assertFalse(Session.isLoggedIn())
    }

    @Test
    fun badPhoneAndWrongCodeShowTheAppsErrors() {
        open("nortafen://login")
        waitForText("获取验证码")
        // Three digits are refused before any code is sent.
        field(0).performTextInput("138")
        click("获取验证码")
        waitForText("请输入 11 位手机号")
        field(0).performTextReplacement("13800000000")
        click("获取验证码")
        // Whatever code was sent, a different six-digit code is typed, so it can never match.
        field(1).performTextInput(if (sentCode("13800000000") == "000000") "111111" else "000000")
        click("登录")
        waitForText("验证码不正确或已过期，请重新获取")
        assertFalse(Session.isLoggedIn())
    }

    // ---- 我的 (profile-detail) ----------------------------------------------------------------

    @Test
    fun profileShowsTheAccountAndItsLinksOpenTheirScreens() {
        loginDemo()
        open("nortafen://profile-detail")
        waitForText("演示用户")
        assertTrue(shown("13800000000"))
        click("我的钱包")
        waitForText("¥500")
    }

    @Test
    fun logoutFromTheTabPopsToAFreshHome() {
        loginDemo()
        // open() without a link starts at home. After logout, back finishes the activity, so home
        // is the only screen left.
        val activity = open().get()
        click("我的")
        click("退出登录")
        waitForText("资质与认证")
        assertFalse(Session.isLoggedIn())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // ---- 控制台 (profile) ---------------------------------------------------------------------

    @Test
    fun consoleShowsTheCompanyItsCountsAndToDos() {
        loginDemo()
        open("nortafen://profile")
        waitForText("星河示例科技有限公司")
        assertTrue(shown("已实名认证") && shown("进行中 1 · 待验收 0") && shown("生效中 2 · 30 天到期 1"))
        scrollTo("待签合同")
        assertTrue(shown("2 笔 · ¥1,700") && shown("1 份"))
        click("待付款订单")
        waitForText("商标注册申请", substring = true)
    }

    @Test
    fun consoleShortcutsOpenTheirScreensAndAreRemembered() {
        loginDemo()
        val activity = open("nortafen://profile").get()
        waitForText("星河示例科技有限公司")
        scrollTo("展开全部")
        click("展开全部")
        click("企服市场")
        waitForText("推荐服务")
        activity.onBackPressedDispatcher.onBackPressed()
        scrollTo("最近使用")
        assertTrue(shown("企服市场"))
    }

    @Test
    fun unverifiedAccountSeesTheRealnamePromptInsteadOfNumbers() {
        useUnverifiedProfile()
        loginDemo()
        open("nortafen://profile")
        waitForText("未实名认证")
        // An unverified account shows four placeholder dashes instead of counts.
        assertEquals(4, rule.onAllNodesWithText("—").fetchSemanticsNodes().size)
        scrollTo("认证后项目、业务、知产、需求与订单才会按认证主体显示。")
        click("完成企业实名认证")
        waitForText("申请人类型")
    }

    // ---- company-profile ---------------------------------------------------------------------

    @Test
    fun companyProfileShowsTheCompanyAndSwitchesToAnotherBoundOne() {
        loginDemo()
        open("nortafen://company-profile")
        waitForText("91310000MA1FL4XQ2K")
        assertTrue(shown("2 家") && shown("演示用户（个人）"))
        click("切换")
        waitForText("未实名认证")
        click("去实名认证")
        waitForText("申请人类型")
        // Switching stores profile id 2 on account 1.
        assertEquals(2L, Backend.store.byId("account", 1)!!.optLong("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7"))
    }

    // ---- realname-verify, realname-verify-add --------------------------------------------------

    @Test
    fun addingACompanyRecognisesItsLicenceAndMakesItCurrent() {
        useUnverifiedProfile()
        loginDemo()
        val activity = open("nortafen://company-profile").get()
        click("新增绑定企业")
        waitForText("提交并新增绑定")
        click("拍照 / 选择营业执照")
        val uri = Uri.parse("content://photos/licence.png")
        // The picker's result is fed in by hand: the content URI serves the licence image from
        // Backend.store.blobs and is returned as the result the activity asked for.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(Backend.store.blobs["cdn.example/app/licence-demo.png"]))
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForText("已按执照自动填写，请核对")
        assertTrue(shown("上海市浦东新区示例路 88 号"))
        // The phone goes into the third field, and tick ticks the page's only textless clickable
        // box.
        field(2).performTextInput("13800000000")
        tick()
        click("提交并新增绑定")
        // Submission is allowed 15 s.
        waitForText("已新增绑定", timeoutMs = 15000)
        click("完成")
        waitForText("企业归属")
        waitForText("实名已认证")
    }

    @Test
    fun badPhoneNumberIsRefused() {
        useUnverifiedProfile()
        loginDemo()
        open("nortafen://realname-verify")
        waitForText("个人信息")
        field(0).performTextReplacement("王小明")
        // Seven digits fail the 11-digit check.
        field(1).performTextReplacement("1380000")
        field(2).performTextReplacement("深圳市南山区")
        click("提交实名认证")
        waitForText("手机号格式不对，请填 11 位手机号。")
    }

    @Test
    fun startingAsAPersonCreatesAPersonalProfileLinkedToTheAccount() {
        // A second account, not the demo one, signs in.
        login("13900000000")
        open("nortafen://realname-verify")
        click("想先用起来？点这里以「个人身份」开始（只用你的姓名 + 手机号，随时可升级）")
        waitForText("已存在但尚未通过实名认证", substring = true)
        // The newest profile row is the one just created, and exactly one link row joins it to
        // account id 2.
        val profile = Backend.store.rows("ud_xinyonghuxinxi_814112").last()
        assertEquals("个人", profile.optString("ud_shenqingrenleixing_d35677"))
        assertEquals(1, Backend.store.find("ud_account002dxinyonghuxinxi_2200f0", "account_id" to 2, "ud_xinyonghuxinxi_id_ae74ad" to profile.opt("id")).size)
    }
}
