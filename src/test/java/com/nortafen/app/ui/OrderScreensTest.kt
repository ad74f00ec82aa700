package com.nortafen.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.nortafen.backend.Backend
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Routes of the orders area, opened by their nortafen:// links: checkout, my orders, order detail and payment. */
@Config(qualifiers = "w400dp-h860dp")
class OrderScreensTest : RouteTest() {
    /**
     * Clicks the first node with exactly this text at once, without waiting. The scroll attempt is
     * skipped silently where the node has no scrollable parent.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Finds the first editable node whose text contains label and scrolls to it when it can.
     */
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].apply { runCatching { performScrollTo() } }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The !! makes a missing order fail the test at once.
     */
    private fun order(id: Long) = Backend.store.byId("ud_dingdanliebiao_454923", id)!!
    private fun orders() = Backend.store.rows("ud_dingdanliebiao_454923")

    /** Scrolls the page's list (the second scrollable, after the status chips) until [text] is composed. */
    private fun scrollList(text: String) = rule.waitUntil(8000) {
        runCatching { rule.onAllNodes(hasScrollToNodeAction())[1].performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Answers the file picker the screen opened with a file of [size] bytes. */
    private fun pickFile(name: String, size: Int) {
        val uri = Uri.parse("content://files/$name")
        // The content resolver serves size bytes for this URI, so the screen reads a file of
        // exactly that length.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(size) { 7 }))
        // The picker request is read from the resumed activity. It must already have been started,
        // or nextStartedActivityForResult yields null and the next line fails.
        val activity: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The screen gets RESULT_OK back with the registered URI as data, as if a file had been
        // picked.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Opens order 4 (unpaid) and its offline-transfer sheet, with the payer and the serial filled in. */
    private fun startOfflineTransfer() {
        loginDemo()
        open("nortafen://order/4")
        waitForText("对公转账（线下支付）")
        click("对公转账（线下支付）")
        waitForText("转账人 / 公司全称 *")
        field("转账人").performTextInput("星河示例科技有限公司")
        field("交易流水号").performTextInput("TX20261217001")
        // Ends with the picker request pending, ready for pickFile.
        click("选择银行回单截图 / PDF")
    }

    // ── checkout ──

    @Test
    fun checkoutCreatesTheOrderWithItsFormAndOpensIt() {
        loginDemo()
        // The path picks service 1 and its second SKU, which the screen labels 专业版.
        open("nortafen://checkout/1/2")
        waitForText("规格：专业版")
        field("网站域名").performTextInput("https://shop.xinghe.example/")
        click("科技")
        // The single + press brings the quantity to the 2 asserted on the stored order.
        click("+")
        click("对公转账（线下支付，上传汇款凭证）")
        click("提交订单")
        waitForText("转账人 / 公司全称 *")
        // The order just created is taken to be the row with the highest id.
        val id = orders().maxOf { it.optLong("id") }
        waitForText("#$id")
        val o = order(id)
        // The stored amount is 13998.0 for the quantity of 2.
        assertEquals(13998.0, o.optDouble("ud_dingdanjine_6302b6"), 0.0)
        assertEquals(2 to "对公转账", o.optInt("ud_chanpinshuliang_2553ca") to o.optString("ud_zhifufangshi_66c148"))
        // The remark joins each form answer as label：value with full-width semicolons, then adds
        // the contact name.
        assertEquals("网站域名：https://shop.xinghe.example/；风格偏好：科技；联系人：演示用户", o.optString("ud_yonghubeizhu_488d22"))
        assertEquals(2, o.optJSONArray("xiadancanshu")!!.length())
    }

    @Test
    fun checkoutRefusesAnEmptyRequiredFieldAndAMalformedDomain() {
        loginDemo()
        open("nortafen://checkout/1/1")
        waitForText("规格：基础版")
        // Counting the rows before and after shows that neither refused submission created an
        // order.
        val before = orders().size
        click("提交订单")
        waitForText("请填写网站域名")
        field("网站域名").performTextInput("xinghe")
        click("提交订单")
        // A value with no dot is refused with the format message, after the empty field was
        // refused with its own message.
        waitForText("网站域名格式不对，应形如 example.com 或 *.example.com")
        assertEquals(before, orders().size)
    }

    // ── orders ──

    @Test
    fun ordersPageFilterByStatusAndOpenOne() {
        loginDemo()
        // Eight copies of order 3 are added, and the header reads 12, so 4 orders come from the
        // seed. Copying through toString gives each insert its own JSONObject.
        repeat(8) { Backend.store.insert("ud_dingdanliebiao_454923", JSONObject(order(3).toString())) }
        open("nortafen://orders")
        waitForText("12 单")
        // The first page holds fewer than 12 orders, so the load-more button shows, and after it
        // the end-of-list marker.
        scrollList("加载更多")
        click("加载更多")
        scrollList("已经到底了")
        scrollList("企业官网建设")
        // The unpaid filter keeps order 4, a trademark order, and hides the website orders.
        click("待付款")
        waitForText("商城订单 #4")
        assertTrue(!shown("企业官网建设") && shown("商标注册申请"))
        click("商城订单 #4")
        waitForText("#4")
        assertTrue(shown("订单详情") && !shown("转账人 / 公司全称 *"))
    }

    @Test
    fun ordersAskALoggedOutUserToLogIn() {
        open("nortafen://orders")
        waitForText("请先登录")
        click("去登录")
        waitForText("获取验证码")
    }

    // ── order detail and payment ──

    @Test
    fun orderDetailTakesTheBalanceFirstThenAlipayStaysUnpaid() {
        loginDemo()
        open("nortafen://order/1")
        waitForText("余额优先支付")
        assertTrue(shown("本单优先抵扣"))
        click("余额优先支付")
        // The Alipay step ends cancelled, so the order stays unpaid while the balance deduction
        // stays recorded.
        waitForText("已取消支付。")
        assertTrue(shown("余额抵扣") && shown("待付款"))
        assertEquals(500.0, order(1).optDouble("ud_yuedikoujine"), 0.0)
        // Alipay is asked for what is still due: ¥800 less the ¥500 of balance.
        assertEquals(300.0, Backend.store.find("payment", "order_id" to 1).single { it.optString("type") == "ALIPAY_APP" }.optDouble("grand_total_value"), 0.0)
        // The account balance ends at 0.0, so all 500 of it went to order 1.
        assertEquals(0.0, Backend.store.byId("ud_xinyonghuxinxi_814112", 1)!!.optDouble("ud_zhanghuyue_58efe0"), 0.0)
        click("充值")
        waitForText("我的钱包")
    }

    @Test
    fun orderDetailRefreshRereadsTheOrder() {
        loginDemo()
        open("nortafen://order/1")
        waitForText("我已支付，刷新状态")
        // The status is put on the order row before the refresh. The screen then shows the
        // submitted-transfer state next to the no-payment-found message.
        order(1).put("ud_dingdanzhuangtai_c8f20e", "待确认收款")
        click("我已支付，刷新状态")
        waitForText("暂未查到支付记录，稍后再试。")
        assertTrue(shown("已提交对公转账信息"))
    }

    @Test
    fun offlineTransferUploadsTheProofAndSubmits() {
        startOfflineTransfer()
        pickFile("receipt.png", 2048)
        // The hint to pick again shows that the file was accepted.
        waitForText("点击可重新选择", substring = true)
        click("提交线下支付")
        waitForText("已提交对公转账（汇款人 星河示例科技有限公司 · 流水号 TX20261217001），等待财务核对到账。")
        assertEquals("待确认收款", order(4).optString("ud_dingdanzhuangtai_c8f20e"))
        // Exactly one offline payment row is stored for order 4.
        assertEquals(1, Backend.store.find("offline_pay", "order_id" to 4).size)
    }

    @Test
    fun offlineTransferRefusesAProofOver8Mb() {
        startOfflineTransfer()
        // 8 × 1024 × 1024 + 1 = 8388609 bytes, one byte over the limit.
        pickFile("big.pdf", 8 * 1024 * 1024 + 1)
        waitForText("文件超过 8MB，请压缩后再选")
        // Submitting anyway is refused with a second message, and the order status stays 待付款.
        click("提交线下支付")
        waitForText("凭证超过 8MB，请压缩后再传")
        assertEquals("待付款", order(4).optString("ud_dingdanzhuangtai_c8f20e"))
    }
}
