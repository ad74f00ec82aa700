/*
 * Drives the account-area screens through their app links and checks them against the in-memory
 * Backend.store, which tests read and edit directly between UI steps. Most tests first log in as
 * the demo account; the settings, short-title feedback and privacy tests run without logging in.
 * Copied text is read back from the platform clipboard, and launched intents through Robolectric's
 * shadow of the application.
 */
package com.nortafen.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nortafen.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Wallet, distributor, settings, feedback, legal pages and account deletion. */
class AccountServicesTest : AccountTest() {

    /**
     * Reads the first clip item's text; with no clip the safe-call chain ends in null, and
     * toString turns that into the string "null", so a copy that never happened fails the
     * assertEquals with a readable value.
     */
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    // ---- wallet --------------------------------------------------------------------------------

    @Test
    fun walletShowsTheBalanceAndRefreshReadsItAgain() {
        loginDemo()
        open("nortafen://wallet")
        waitForText("¥500")
        // Changes the stored balance behind the open screen, so the refresh tap can only show the
        // new figure by reading the store again; 650.5 is expected back as ¥650.50 with two
        // decimals, while the whole 500 shows as ¥500.
        Backend.store.byId("ud_xinyonghuxinxi_814112", 1)!!.put("ud_zhanghuyue_58efe0", 650.5)
        rule.onNodeWithContentDescription("刷新余额").performClick()
        waitForText("¥650.50")
    }

    @Test
    fun alipayTopUpAnswersUnpaidAndTheScreenSaysSo() {
        loginDemo()
        open("nortafen://wallet")
        waitForText("¥500")
        // 80000 is echoed into the pay button with a thousands separator as ¥80,000; the payment
        // comes back unpaid, so the balance must still read ¥500.
        field(0).performTextInput("80000")
        click("支付宝支付 ¥80,000")
        waitForText("已取消支付，未扣款。")
        assertTrue(shown("¥500"))
    }

    @Test
    fun amountOutsideOneToOneHundredThousandTurnsPayOff() {
        loginDemo()
        open("nortafen://wallet")
        waitForText("¥500")
        // 150000 is above the 100000 ceiling, so the pay button must be disabled while the field
        // holds it.
        field(0).performTextInput("150000")
        rule.onAllNodes(hasText("支付宝支付"))[0].assertIsNotEnabled()
    }

    // ---- distributor ---------------------------------------------------------------------------

    @Test
    fun distributorShowsTheInviteLinkEarningsAndFlows() {
        loginDemo()
        open("nortafen://distributor")
        waitForText("邀请码 DXH2025")
        assertTrue(shown("https://www.portal.example/r/DXH2025") && shown("已邀请 1 人") && shown("+¥299.90") && shown("超出可提现余额"))
        click("复制链接")
        assertEquals("https://www.portal.example/r/DXH2025", clipboard())
    }

    @Test
    fun withdrawBelowTheMinimumIsRefusedAndAValidOneReloads() {
        loginDemo()
        open("nortafen://distributor")
        click("申请提现")
        // 50 is under the ¥100 minimum; the second entry replaces the text instead of appending,
        // which would give 50150, and 150 is accepted, after which the page reloads with a new
        // balance and a pending row.
        field(0).performTextInput("50")
        click("提交")
        waitForText("单次至少提现 ¥100")
        field(0).performTextReplacement("150")
        click("提交")
        waitForText("¥170.50")
        assertTrue(shown("待审核"))
    }

    @Test
    fun applyingOpensTheInviteProgramme() {
        // This account's distributor page offers the opening form instead of an invite code, so
        // the test fills it in and submits.
        login("13900000000")
        open("nortafen://distributor")
        waitForText("一键开通")
        field(0).performTextInput("林晓")
        field(2).performTextInput("lin@example.com")
        click("一键开通")
        // Only the prefix is awaited because the rest of the new invite code is generated.
        waitForText("邀请码 D", substring = true)
    }

    // ---- settings ------------------------------------------------------------------------------

    @Test
    fun settingsRowsOpenTheirPagesAndCallSupport() {
        open("nortafen://settings")
        click("联系客服")
        // The support row launches a dial intent; the shadow pops the next started activity so its
        // tel: data can be compared.
        assertEquals("tel:075500000000", shadowOf(app).nextStartedActivity.dataString)
        click("账号注销")
        waitForText("注销是不可恢复的操作")
    }

    @Test
    fun checkForUpdateShowsTheStandInsVersion() {
        open("nortafen://settings")
        click("检查更新")
        waitForText("发现新版本 v1.1.0")
        assertTrue(shown("订单页显示发票状态"))
    }

    // ---- feedback ------------------------------------------------------------------------------

    @Test
    fun suggestionIsSubmittedAndListedUnderMine() {
        loginDemo()
        open("nortafen://feedback")
        waitForText("提交建议")
        field(0).performTextInput("订单页加发票筛选")
        field(1).performTextInput("希望订单列表能按是否已开发票筛选，月底对账方便。")
        click("提交建议")
        waitForText("建议已提交")
        click("查看我的建议")
        waitForText("订单页加发票筛选", substring = true)
    }

    @Test
    fun shortTitleIsRefused() {
        open("nortafen://feedback")
        waitForText("提交建议")
        // Two characters are under the four-character minimum for a title.
        field(0).performTextInput("发票")
        field(1).performTextInput("希望订单列表能按是否已开发票筛选。")
        click("提交建议")
        waitForText("标题至少 4 个字，一句话说清想改什么")
    }

    // ---- legal ---------------------------------------------------------------------------------

    @Test
    fun privacyPolicyShowsItsText() {
        open("nortafen://privacy")
        waitForText("示例应用 隐私政策")
        waitForText("我们收集的信息")
    }

    // ---- account/deletion ----------------------------------------------------------------------

    @Test
    fun deletionListsWhatBlocksItAndCopiesTheRequest() {
        loginDemo()
        open("nortafen://deletion")
        // The demo data yields five blockers, and three of them are spot-checked by text.
        waitForText("有 5 项待处理")
        assertTrue(shown("订单 #1（商标注册申请）尚未支付") && shown("订单 #2（企业官网建设）正在服务中") && shown("业务「星河官网」还有"))
        click("复制注销申请信息")
        waitForText("已复制，可直接发给客服")
        assertTrue(clipboard().startsWith("【账号注销申请】"))
    }
}
