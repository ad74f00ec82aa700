/*
 * Drives MainActivity under Robolectric through the RouteTest helpers open, loginDemo, waitForText
 * and rule. The tests cover the consent gate, deep links for each route family, tab
 * back-navigation, a settings flag, the daily update prompt and a rejected session token. Several
 * tests change Backend.store, KeyValueStore or Session before calling open, so the app reads that
 * state at start. The Config qualifier fixes the screen at 400 by 860 dp, so layouts match between
 * runs.
 */
package com.nortafen.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nortafen.app.data.AppSettings
import com.nortafen.app.data.ConsentStore
import com.nortafen.app.data.Session
import com.nortafen.app.data.UpdateThrottle
import com.nortafen.app.platform.KeyValueStore
import com.nortafen.app.ui.RouteTest
import com.nortafen.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's root: the start behind the consent gate, links into each route family, tabs, and the session guard. */
@Config(qualifiers = "w400dp-h860dp")
class AppStartTest : RouteTest() {

    /**
     * The helper waits until the text exists and clicks the first match, because the same text can
     * appear on several nodes. It then waits for idle so that the next check sees the result.
     */
    private fun tap(text: String) {
        waitForText(text)
        rule.onAllNodes(hasText(text)).onFirst().performClick()
        rule.waitForIdle()
    }

    /**
     * This check returns at once with no waiting, so it tests only the tree as it is now.
     */
    private fun gone(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    @Test
    fun aNewUserAgreesFirstThenSeesHomeWithTheStandInsRows() {
        // The application instance under test is NortafenApp itself, so app-level startup runs.
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is NortafenApp)
        // With returning = false the user has not agreed yet. The home tab label must stay absent
        // until the consent button is pressed.
        open(returning = false)
        waitForText("同意并继续")
        assertTrue(gone("发现"))
        tap("同意并继续")
        // After consent the tour appears, and its skip button leads to home.
        tap("跳过")
        waitForText("发现")
        waitForText("资质与认证")
    }

    @Test
    fun decliningTheTermsLeavesTheApp() {
        val activity = open(returning = false).get()
        tap("暂不同意并退出")
        // Running the main looper lets the posted finish take effect before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // Declining finishes the activity and stores no agreement for LEGAL_VERSION.
        assertTrue(activity.isFinishing && !ConsentStore.hasAgreed(LEGAL_VERSION))
    }

    @Test
    fun aLinkPerRouteFamilyOpensItsScreenWithItsData() {
        loginDemo()
        listOf(
            "nortafen://service/2" to "商标注册申请",
            "nortafen://demand/1" to "外卖小程序开发",
            "nortafen://project/1" to "星河官网建设",
            "nortafen://orders" to "待付款",
            "nortafen://wallet" to "500",
            "nortafen://business-detail" to "缺少资质参数",
            "nortafen://home" to "资质与认证",
        ).forEach { (link, text) ->
            open(link)
            // A substring match is used because some expected texts, such as the wallet amount
            // 500, sit inside a longer string.
            waitForText(text, substring = true)
        }
    }

    @Test
    fun aBadLinkLeavesTheCurrentScreen() {
        val app = open("nortafen://service/2")
        waitForText("商标注册申请")
        // An unknown route delivered through newIntent must leave the service screen in place.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nortafen://no-such-page/7")))
        rule.waitForIdle()
        waitForText("商标注册申请")
    }

    @Test
    fun aLaunchLinkOpensItsScreenOnce() {
        val activity = open("nortafen://service/2").get()
        waitForText("商标注册申请")
        // A single back press from the launch link finishes the activity, so the linked screen is
        // not stacked over a second start screen.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun switchingTabsKeepsHomeAtTheBottom() {
        val activity = open().get()
        waitForText("资质与认证")
        tap("控制台")
        waitForText("登录后查看")
        tap("我的")
        waitForText("消息通知")
        // Back from another tab first returns to home, and only a second back press leaves the
        // app.
        activity.onBackPressedDispatcher.onBackPressed()
        waitForText("资质与认证")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theServiceButtonStaysHiddenWhenTheSettingsRowSaysSo() {
        // The first settings row gets its service-button flag set to false. The awaited forced
        // refresh makes AppSettings hold that value before the app opens.
        Backend.store.rows("ud_xitongshezhi_f24d13")[0].put("ud_xianshifuwuxuanfuan", false)
        runBlocking { AppSettings.refresh(force = true) }
        open()
        waitForText("资质与认证")
        // The floating service button is found by its content description, and no node with it may
        // exist.
        assertTrue(rule.onAllNodesWithContentDescription("服务 · AI 智能导购").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theUpdateCheckRunsAtStartOnceADay() {
        // A last check time of 0 makes the update check due at this start.
        KeyValueStore.putLong("update", "last_check_ms", 0L)
        open()
        waitForText("发现新版本 v1.1.0")
        waitForText("安装包 0 KB · 覆盖安装，登录状态保留")
        tap("稍后")
        // After "later" is pressed the prompt closes and UpdateThrottle reports no check due,
        // which limits the prompt to once a day.
        assertTrue(gone("发现新版本 v1.1.0") && !UpdateThrottle.isDue())
    }

    @Test
    fun aRejectedTokenLeadsToLogin() {
        loginDemo()
        // The session keeps a valid account but gets a token the backend rejects. Opening orders
        // must then end at a login screen.
        Session.save("not-a-token", Session.account()!!)
        open("nortafen://orders")
        waitForText("登录", substring = true)
    }
}
