/*
 * Covers the projects and IP screens: listing and joining projects, the project workspace, project
 * and version pages, and the certificate lists and details. Most tests log in through openAs; one
 * opens logged out to check the login prompt. They then confirm visible text and, where a screen
 * writes data, the matching rows in Backend.store. Joining is tried three ways, by typed password,
 * by a scanned invite and by a join link, and each result is checked through members. The
 * qualification tests insert their row and invalidate WorkspaceCache before any screen opens.
 */
package com.nortafen.app.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nortafen.app.data.PatentFeeHandoff
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Routes of the projects and IP area, opened by their nortafen:// links: projects, join, workspace, project, version detail, certs, cert. */
class ProjectScreensTest : RouteTest() {
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Clicks the last node with this text rather than the first.
     */
    private fun clickLast(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /**
     * Picks the i-th editable node in semantics order.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 5 seconds for the text to leave the tree and fails the test on timeout.
     */
    private fun gone(text: String) = rule.waitUntil(5000) { !shown(text) }
    /**
     * Scrolls the first node with a scroll action to a node containing the text. There is no
     * retry, so the target must already be in the list.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))
    /**
     * Membership rows linking account_id 1 to project pid. A successful join leaves exactly one.
     */
    private fun members(pid: Long) = Backend.store.find("ud_yonghu002dxiangmu_4d7a08", "account_id" to 1, "ud_xiangmu_xiangmuliebiao_1c0b83" to pid)

    /** Logs in and opens [link], waiting for [text]. */
    private fun openAs(link: String, text: String) = loginDemo().let { open(link).get().also { waitForText(text) } }

    // ── projects ──

    @Test
    fun projectsListsMyProjectsByStatus() {
        val app = openAs("nortafen://projects", "星河官网建设")
        assertFalse(shown("星河商标注册"))
        click("进入项目 →")
        // Entering a project starts an outside activity whose data is the portal URL for project
        // 1.
        assertEquals("https://www.portal.example/project.html?id=1", shadowOf(app).nextStartedActivity.dataString)
        // The completed tab's label carries its count of 1, and pressing it swaps the list.
        click("已完成 1")
        waitForText("星河商标注册")
        assertFalse(shown("星河官网建设"))
        click("项目详情 →")
        waitForText("还没有进度节点")
    }

    @Test
    fun joinDialogRefusesAnEmptyOrWrongPasswordThenJoins() {
        openAs("nortafen://projects", "星河官网建设")
        click("＋ 加入项目")
        click("加入")
        waitForText("请输入项目密码")
        field(0).performTextInput("NOPE99")
        click("加入")
        waitForText("项目密码不正确")
        // performTextReplacement swaps out the wrong password instead of appending to it.
        field(0).performTextReplacement("JOIN88")
        click("加入")
        waitForText("加入成功")
        assertEquals(1, members(2).size)
    }

    @Test
    fun scannedInviteJoinsAndOpensTheWorkspace() {
        val app = openAs("nortafen://projects", "星河官网建设")
        click("＋ 加入项目")
        click("扫码")
        // The scan button starts an activity for result. Answering it with a SCAN_RESULT extra
        // that holds a join link for pid 2 joins that project and opens its workspace.
        val asked = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "nortafen://join?pid=2&pwd=JOIN88&name=%E5%95%86%E6%A0%87"))
        waitForText("还没有进度节点")
        assertTrue(shown("商标布局咨询"))
        assertEquals(1, members(2).size)
    }

    // ── join ──

    @Test
    fun joinLinkConfirmsThePasswordAndOpensTheWorkspace() {
        openAs("nortafen://join?pid=2&pwd=JOIN88&name=%E5%95%86%E6%A0%87%E5%B8%83%E5%B1%80%E5%92%A8%E8%AF%A2", "项目：商标布局咨询")
        clickLast("加入项目")
        waitForText("还没有进度节点")
        assertEquals(1, members(2).size)
    }

    @Test
    fun joinLinkWithAWrongPasswordSaysSo() {
        openAs("nortafen://join?pid=2&pwd=WRONG1", "项目邀请")
        clickLast("加入项目")
        waitForText("项目密码不正确，请向邀请人确认。")
        // A wrong password leaves no membership row.
        assertTrue(members(2).isEmpty())
    }

    // ── workspace ──

    @Test
    fun workspaceShowsStagesTasksMembersConfirmsAStageAndOpensATask() {
        openAs("nortafen://workspace/1", "需求确认")
        assertTrue(shown("待我确认"))
        // Scrolls down the page in order: a task, the Gantt chart, a member, then the stage to
        // confirm.
        scrollTo("产品页开发")
        scrollTo("甘特图")
        scrollTo("顾问小林")
        scrollTo("上线验收")
        click("上线验收")
        waitForText("客户验收后上线")
        click("确认节点")
        gone("待我确认")
        // Confirming stage 3 sets its confirmation flag in the store.
        assertTrue(Backend.store.byId("xiangmujindu", 3)!!.optBoolean("ud_shifouqueren_b11c16"))
        scrollTo("提供公司介绍文案")
        // Clicked without a scroll because scrollTo has just brought it into view.
        rule.onAllNodesWithText("提供公司介绍文案")[0].performClick()
        waitForText("标记为已完成")
    }

    @Test
    fun workspaceCreatesATaskAndRefusesOneWithoutAName() {
        openAs("nortafen://workspace/1", "＋ 新建任务")
        click("＋ 新建任务")
        click("创建")
        waitForText("请填写任务名称")
        field(0).performTextInput("准备上线清单")
        // The priority chips sit in their own scrollable row, found as the scrollable that
        // contains the priority label.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("优先级"))).performScrollToNode(hasText("高"))
        click("高")
        click("创建")
        gone("请填写任务名称")
        scrollTo("准备上线清单")
        // single fails unless exactly one task with this name was stored.
        assertEquals("高", Backend.store.find("ud_renwu_098451", "ud_mingcheng_83557b" to "准备上线清单").single().optString("priority"))
    }

    // ── project / version-detail ──

    @Test
    fun projectShowsDetailMembersLinksAndOpensAVersion() {
        openAs("nortafen://project/1", "星河官网建设")
        assertTrue(shown("顾问小林") && shown("https://xinghe.example") && shown("产品页骨架"))
        click("＋ 添加项目成员")
        // Adding a member shows the project password in a dialog, which is then closed.
        waitForText("项目密码：XH2025")
        click("关闭")
        click("v0.1")
        waitForText("版本详情")
        waitForText("首页初版")
    }

    @Test
    fun versionDetailShowsTheNotesAndSharesThem() {
        openAs("nortafen://version-detail/1/2", "产品页骨架")
        click("分享")
        waitForText("星河官网建设 · v0.2", substring = true)
    }

    @Test
    fun versionDetailOfAMissingVersionSaysSo() {
        // A version id with no record shows the not-found message.
        openAs("nortafen://version-detail/1/99", "没有找到该版本记录（可能已删除或权限不足）")
    }

    // ── certs / cert ──

    @Test
    fun certsShowsRightsByKindAndSyncsNewOnes() {
        openAs("nortafen://certs", "一种茶饮自动封口装置")
        click("商标 1")
        // The trademark tab, with its count of 1, hides the patent.
        gone("一种茶饮自动封口装置")
        assertTrue(shown("星河 商标"))
        click("全部 2")
        click("一键同步")
        waitForText("同步完成", substring = true)
        // The synced list may still be loading, so the first scroll is retried for up to 8
        // seconds.
        rule.waitUntil(8000) { runCatching { scrollTo("一种会员积分结算方法") }.isSuccess }
        scrollTo("一种茶饮自动封口装置")
        click("一种茶饮自动封口装置")
        waitForText("办理年费缴纳")
    }

    @Test
    fun certsAskForLoginFirst() {
        open("nortafen://certs")
        waitForText("登录后可查看企业名下的商标、专利、软著及其到期与缴费提醒。")
    }

    @Test
    fun certShowsDuesAndFeeRecordsAndHandsThePatentToItsBusiness() {
        openAs("nortafen://cert/1", "一种茶饮自动封口装置")
        waitForText("第 2 年")
        // The dues show year 2 and year 3 with a renewal deadline.
        assertTrue(shown("续展截止") && shown("第 3 年"))
        click("办理年费缴纳")
        waitForText("还没有业务记录")
        // The fee button opens the business screen, which has no records yet, and leaves the
        // patent number in PatentFeeHandoff.
        assertEquals("ZL202310000001.2", PatentFeeHandoff.take()?.patentNo)
    }

    /**
     * Inserts a qualification with xinyonghuxinxi_id 1 and returns the id from the inserted row,
     * then calls WorkspaceCache.invalidate().
     */
    private fun addQualification() = Backend.store.insert("qiyezizhi", org.json.JSONObject().put("xinyonghuxinxi_id", 1)
        .put("ud_zizhimingcheng_bd1c9c", "ISO9001 质量管理体系认证").put("ud_zhengshubianhao_3927e8", "Q2025-0099")
        .put("ud_fenlei_583844", "体系认证").put("ud_zhengshuzhuangtai_59914a", "有效").put("ud_fazhengjiguan_910868", "示例认证中心")).optLong("id")
        .also { WorkspaceCache.invalidate() }

    @Test
    fun certsListQualificationsByCategoryUnderOther() {
        addQualification()
        // The qualification is counted under the 其他 tab and grouped by its category there.
        openAs("nortafen://certs", "其他 1")
        click("其他 1")
        waitForText("体系认证 (1)")
        click("ISO9001 质量管理体系认证")
        waitForText("资质详情")
    }

    @Test
    fun certOfAQualificationShowsItsCertificate() {
        openAs("nortafen://cert/${addQualification()}", "资质详情")
        assertTrue(shown("Q2025-0099") && shown("示例认证中心"))
    }
}
