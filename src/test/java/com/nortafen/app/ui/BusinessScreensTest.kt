/*
 * Opens each business-area route by its link, usually after the demo login, and checks the screens
 * against rows read back from Backend.store. Local helpers wrap the Compose rule: click and field
 * scroll a node into view when it sits in a scrolling container, shown matches by substring, and
 * scrollTo retries against the last scrollable node until a lazy list composes the target.
 * pickFile answers the document picker that a preceding tap opened, so it has to run after that
 * tap. The size qualifier gives every test the same 400 by 860 dp window, which fixes what is on
 * screen before any scrolling.
 */
package com.nortafen.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.nortafen.app.data.PatentFeeHandoff
import com.nortafen.app.platform.todayLocalDate
import com.nortafen.backend.Backend
import java.io.ByteArrayInputStream
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Routes of the business area, opened by their nortafen:// links: my businesses, business detail, asset business, patent fee, trademark applicants, contracts. */
@Config(qualifiers = "w400dp-h860dp")
class BusinessScreensTest : RouteTest() {
    /**
     * The scroll is wrapped in runCatching because nodes outside any scrolling container, such as
     * top-bar items, have nothing to scroll; i picks among nodes that share the text.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Matches only editable nodes whose text includes the label and takes the first of them.
     */
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))[0].apply { runCatching { performScrollTo() } }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Scrolls the page's lazy list until [text] is composed. */
    private fun scrollTo(text: String) = rule.waitUntil(8000) {
        // Takes the last node that has a scroll-to-node action, and the lambda's success ends the
        // wait; a failure, such as the item not yet loaded, makes waitUntil try again until 8
        // seconds pass.
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /**
     * Orders of one business filtered by category, used to find the order that a renewal created.
     */
    private fun orders(bizId: Long, kind: String) = Backend.store.find("ud_dingdanliebiao_454923", "ud_yewuguanli002dyewu_yewuguanli_9de4a6" to bizId, "ud_fenlei_005b78" to kind)
    private fun applicant(company: String) = Backend.store.find("ud_shenqingrenguanli_c91f18", "ud_qiyemingcheng_f7e9f9" to company)

    private fun pickFile(name: String, size: Int) {
        val uri = Uri.parse("content://files/$name")
        // Registers 4096 bytes, each of value 3, under the content URI, so the screen reads a file
        // of that size.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(size) { 3 }))
        val activity: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        // Takes the picker request started by the previous tap; without that tap there is no
        // request to answer.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Logs in and opens [link], waiting for [text]. */
    private fun openAs(link: String, text: String) {
        loginDemo()
        open(link)
        waitForText(text)
    }

    // ── business ──

    @Test
    fun businessesFilterByCategoryAndOpenOne() {
        openAs("nortafen://business", "星河官网")
        assertTrue(shown("星河 商标（第 9 类）") && shown("全部 2") && shown("知识产权 1"))
        click("软件开发 1")
        // Filtering to the other category must hide the trademark business before the detail link
        // of the remaining one is tapped.
        rule.waitUntil(5000) { !shown("星河 商标（第 9 类）") }
        click("业务详情 →")
        waitForText("业务号 #1", substring = true)
    }

    @Test
    fun businessDetailShowsExpiryResourcesOrdersAndProject() {
        openAs("nortafen://business/1", "云服务器")
        assertTrue(shown("天后到期") && shown("SSL 证书") && shown("订单 #2") && shown("星河官网建设"))
    }

    @Test
    fun businessRenewalOpensTheNewOrder() {
        openAs("nortafen://business/1", "立即续费")
        click("立即续费")
        waitForText("订单详情")
        // single() fails unless exactly one renewal order exists for business 1, so a doubled
        // create would fail here.
        val renewal = orders(1, "续费订单").single()
        waitForText("#${renewal.optLong("id")}")
        assertEquals(1200.0, renewal.optDouble("ud_dingdanjine_6302b6"), 0.0)
    }

    // ── asset business (no link of its own: reached from the IP asset's detail) ──

    @Test
    fun assetBusinessIsCreatedAndItsAnnualFeeGoesToTheCalculator() {
        openAs("nortafen://cert/1", "办理年费缴纳")
        click("办理年费缴纳")
        waitForText("还没有业务记录")
        click("建立业务")
        waitForText("一种茶饮自动封口装置 年费")
        // After creation, exactly one business row must be linked to qualification 1.
        assertEquals(1, Backend.store.find("ud_yewuguanli_0ebcfa", "qualification_id" to 1).size)
        click("按年度算价")
        waitForText("专利年费计算")
    }

    @Test
    fun assetBusinessRenewalCreatesAFeeOrder() {
        loginDemo()
        // Composed directly with showRoute because this screen has no link of its own; the
        // pattern's {qid} is filled with 2.
        showRoute("asset-business/{qid}", "asset-business/2") { n, e -> AppNavQualificationBusinessDestination(n)(this, e) }
        waitForText("续费 ¥800")
        assertTrue(shown("星河 商标（第 9 类）"))
        // Before renewal the record line counts one record, paid; afterwards it must count two,
        // with one pending.
        scrollTo("缴费记录 1 笔 · 已支付 1 笔")
        click("续费 ¥800")
        waitForText("续费订单已生成")
        val renewal = orders(2, "续费订单").single()
        scrollTo("缴费记录 2 笔 · 已支付 1 笔 · 待支付 1 笔")
        scrollTo("订单 #${renewal.optLong("id")}")
    }

    // ── patent fee ──

    @Test
    fun patentFeeLooksUpAPatentAndPlansItsYears() {
        openAs("nortafen://patent-fee", "专利年费计算")
        field("申请号 / 专利号").performTextInput("ZL202210123456.7")
        click("自动匹配")
        waitForText("已带出专利信息（可继续手改）")
        assertTrue(shown("一种会员积分结算方法") && shown("星河示例科技有限公司") && shown("2022-05-20") && shown("2024-01-09"))
        // The 85% reduction is expected to show as paying 15% of the fee.
        click("个人或小微企业（减 85%）")
        scrollTo("（按 15% 缴纳）")
        scrollTo("20 个年度")
    }

    @Test
    fun patentFeeFromAnAssetShowsTheLateFeeOpenLicenceAndFeeRecords() {
        // An application date three years and two months back puts the patent in its fourth year,
        // which the screen is expected to show as due and in its late period.
        val apply = todayLocalDate().minus(DatePeriod(years = 3, months = 2))
        PatentFeeHandoff.put(PatentFeeHandoff.Prefill("ZL202310000001.2", "一种茶饮自动封口装置", "星河示例科技有限公司", "utility", apply.toString()))
        loginDemo()
        // Sent to the running app: a launch link stacks the screen twice, and the lower copy would take the handoff.
        open().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nortafen://patent-fee")))
        waitForText("一种茶饮自动封口装置")
        // The first toggle on the page is switched on before the open-licence reduction line is
        // expected.
        rule.onAllNodes(isToggleable())[0].apply { runCatching { performScrollTo() } }.performClick()
        scrollTo("已进入滞纳期（可补缴，含滞纳金）")
        assertTrue(shown("第 4 年度应缴") && shown("滞纳金"))
        scrollTo("已按开放许可减缴 15%")
        // The prefilled type "utility" is expected to plan 10 years, against 20 for the looked-up
        // patent in the test above.
        scrollTo("10 个年度")
        scrollTo("平台缴费记录")
        assertTrue(shown("¥800 · 已缴纳"))
    }

    @Test
    fun patentFeeRefusesANumberUnderSixDigits() {
        openAs("nortafen://patent-fee", "专利年费计算")
        // Five digits, one under the six that the lookup requires.
        field("申请号 / 专利号").performTextInput("12345")
        click("自动匹配")
        waitForText("专利号至少 6 位")
    }

    // ── trademark applicants ──

    @Test
    fun applicantsListAndEditOne() {
        openAs("nortafen://tm-applicants", "星河示例科技有限公司")
        assertTrue(shown("星河示例（杭州）有限公司") && shown("待补全") && shown("可用"))
        click("星河示例科技有限公司")
        waitForText("编辑申请人")
        // The field is cleared first because performTextInput appends to the existing text.
        field("收件人").performTextClearance()
        field("收件人").performTextInput("王星")
        click("保存")
        waitForText("已保存「星河示例科技有限公司」")
        // Checked in the store, so the edit must have been saved and not only shown.
        assertEquals("王星", applicant("星河示例科技有限公司").single().optString("ud_shoujianrenxingming_5ea868"))
    }

    @Test
    fun applicantIsAddedFromTheRealNameWithItsLicenceFile() {
        openAs("nortafen://tm-applicants", "＋ 新增")
        click("＋ 新增")
        click("从实名档案带入")
        waitForText("已从实名档案带入名称、信用代码与电话（可修改）。")
        field("申请人名称（与营业执照一致）*").performTextClearance()
        field("申请人名称（与营业执照一致）*").performTextInput("星河示例（宁波）有限公司")
        // Index 0 picks the first upload slot's button; the picker it opens is answered by
        // pickFile.
        click("选择", 0)
        pickFile("licence.png", 4096)
        // Waits until exactly two not-uploaded labels remain, which the test takes as the licence
        // upload having finished.
        rule.waitUntil(5000) { rule.onAllNodesWithText("未上传").fetchSemanticsNodes().size == 2 }
        click("保存")
        waitForText("已新增「星河示例（宁波）有限公司」")
        val row = applicant("星河示例（宁波）有限公司").single()
        // The credit code comes from the real-name record rather than from typing, and the licence
        // must be stored as a row with a positive id.
        assertEquals("91310000MA1FL4XQ2K", row.optString("ud_tongyishehuixinyongdaima_c054e2"))
        assertTrue(row.optLong("ud_yingyezhizhao_fd2b30_id") > 0)
    }

    @Test
    fun applicantIsDeletedAfterConfirming() {
        openAs("nortafen://tm-applicants", "星河示例（杭州）有限公司")
        click("删除", 0)
        waitForText("确认删除申请人「星河示例（杭州）有限公司」？")
        click("确认删除")
        waitForText("已删除「星河示例（杭州）有限公司」")
        assertTrue(applicant("星河示例（杭州）有限公司").isEmpty())
    }

    @Test
    fun applicantWithABadCreditCodeOrNoLicenceIsRefused() {
        openAs("nortafen://tm-applicants", "＋ 新增")
        click("＋ 新增")
        field("申请人名称（与营业执照一致）*").performTextInput("星河示例（宁波）有限公司")
        // Eleven characters, so the 18-character rule rejects it.
        field("统一社会信用代码 *").performTextInput("91330200MA2")
        click("保存")
        waitForText("统一社会信用代码应为 18 位数字/大写字母（个人填身份证号）")
        // Appended to the 11 characters already typed, this gives 18, so the code passes and the
        // missing licence becomes the next refusal.
        field("统一社会信用代码 *").performTextInput("H5K8Q2W")
        click("保存")
        waitForText("请上传营业执照（商标局申报必需）")
        // Neither refusal may leave a stored row behind.
        assertTrue(applicant("星河示例（宁波）有限公司").isEmpty())
    }

    // ── contracts ──

    @Test
    fun contractsShowSigningAndPaidAndOpenOne() {
        openAs("nortafen://contracts", "2 份")
        assertTrue(shown("已签署") && shown("待签署") && shown("¥2,999"))
        // Tapping the unsigned entry is expected to open contract #2.
        click("待签署")
        waitForText("合同详情")
        waitForText("#2")
    }

    @Test
    fun contractDetailShowsThePaidProgress() {
        openAs("nortafen://contract/1", "实付进度 100%")
        assertTrue(shown("已签署") && shown("星河示例科技有限公司"))
    }
}
