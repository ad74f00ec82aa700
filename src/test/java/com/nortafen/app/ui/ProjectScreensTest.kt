package com.nortafen.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.nortafen.app.data.PatentFeeHandoff
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Routes of the projects and IP area: projects, join, workspace, project, version detail, certs, cert. */
class ProjectScreensTest : RouteTest() {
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

    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    private fun clickLast(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun gone(text: String) = rule.waitUntil(5000) { !shown(text) }
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))
    private fun activity(): Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()

    private fun showProjects() = showRoute("projects", "projects") { n, e -> nav = n; ProjectsRoute(this, n, e) }
    private fun members(pid: Long) = Backend.store.find("ud_yonghu002dxiangmu_4d7a08", "account_id" to 1, "ud_xiangmu_xiangmuliebiao_1c0b83" to pid)

    // ── projects ──

    @Test
    fun projectsListsMyProjectsByStatus() {
        loginDemo()
        showProjects()
        waitForText("星河官网建设")
        assertFalse(shown("星河商标注册"))
        click("已完成 1")
        waitForText("星河商标注册")
        assertFalse(shown("星河官网建设"))
        stub("workspace/{id}")
        click("项目详情 →")
        waitForText("→ workspace/3")
    }

    @Test
    fun joinDialogRefusesAnEmptyOrWrongPasswordThenJoins() {
        loginDemo()
        showProjects()
        waitForText("星河官网建设")
        click("＋ 加入项目")
        click("加入")
        waitForText("请输入项目密码")
        field(0).performTextInput("NOPE99")
        click("加入")
        waitForText("项目密码不正确")
        field(0).performTextReplacement("JOIN88")
        click("加入")
        waitForText("加入成功")
        assertEquals(1, members(2).size)
    }

    @Test
    fun scannedInviteJoinsAndOpensTheWorkspace() {
        loginDemo()
        showProjects()
        waitForText("星河官网建设")
        stub("workspace/{id}")
        click("＋ 加入项目")
        click("扫码")
        val asked = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "nortafen://join?pid=2&pwd=JOIN88&name=%E5%95%86%E6%A0%87"))
        waitForText("→ workspace/2")
        assertEquals(1, members(2).size)
    }

    // ── join ──

    @Test
    fun joinLinkConfirmsThePasswordAndOpensTheWorkspace() {
        loginDemo()
        showRoute("join?pid={pid}&pwd={pwd}&name={name}", "join?pid=2&pwd=JOIN88&name=商标布局咨询") { n, e -> nav = n; with(AppNavJoinEntry(n)) { Content(e) } }
        waitForText("项目：商标布局咨询")
        stub("workspace/{id}")
        clickLast("加入项目")
        waitForText("→ workspace/2")
        assertEquals(1, members(2).size)
    }

    @Test
    fun joinLinkWithAWrongPasswordSaysSo() {
        loginDemo()
        showRoute("join?pid={pid}&pwd={pwd}&name={name}", "join?pid=2&pwd=WRONG1&name=") { n, e -> nav = n; with(AppNavJoinEntry(n)) { Content(e) } }
        waitForText("项目邀请")
        clickLast("加入项目")
        waitForText("项目密码不正确，请向邀请人确认。")
        assertTrue(members(2).isEmpty())
    }

    // ── workspace ──

    private fun showWorkspace(id: Long) = showRoute("workspace/{id}", "workspace/$id") { n, e -> nav = n; WorkspaceRoute(this, n, e) }

    @Test
    fun workspaceShowsStagesTasksMembersConfirmsAStageAndOpensATask() {
        loginDemo()
        showWorkspace(1)
        waitForText("需求确认")
        assertTrue(shown("待我确认"))
        scrollTo("产品页开发")
        scrollTo("甘特图")
        scrollTo("顾问小林")
        scrollTo("上线验收")
        click("上线验收")
        waitForText("客户验收后上线")
        click("确认节点")
        gone("待我确认")
        assertTrue(Backend.store.byId("xiangmujindu", 3)!!.optBoolean("ud_shifouqueren_b11c16"))
        stub("task-detail/{id}")
        scrollTo("提供公司介绍文案")
        rule.onAllNodesWithText("提供公司介绍文案")[0].performClick()
        waitForText("→ task-detail/3")
    }

    @Test
    fun workspaceCreatesATaskAndRefusesOneWithoutAName() {
        loginDemo()
        showWorkspace(1)
        waitForText("＋ 新建任务")
        click("＋ 新建任务")
        click("创建")
        waitForText("请填写任务名称")
        field(0).performTextInput("准备上线清单")
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("优先级"))).performScrollToNode(hasText("高"))
        click("高")
        click("创建")
        gone("请填写任务名称")
        scrollTo("准备上线清单")
        assertEquals("高", Backend.store.find("ud_renwu_098451", "ud_mingcheng_83557b" to "准备上线清单").single().optString("priority"))
    }

    // ── project / version-detail ──

    @Test
    fun projectShowsDetailMembersLinksAndOpensAVersion() {
        loginDemo()
        showRoute("project/{id}", "project/1") { n, e -> nav = n; ProjectRoute(this, n, e) }
        waitForText("星河官网建设")
        assertTrue(shown("顾问小林") && shown("https://xinghe.example") && shown("产品页骨架"))
        click("＋ 添加项目成员")
        waitForText("项目密码：XH2025")
        click("关闭")
        stub("version-detail/{projectId}/{versionId}")
        click("v0.1")
        waitForText("→ version-detail/1/1")
    }

    @Test
    fun versionDetailShowsTheNotesAndSharesThem() {
        loginDemo()
        showRoute("version-detail/{projectId}/{versionId}", "version-detail/1/2") { n, e -> VersionDetailRoute(this, n, e) }
        waitForText("产品页骨架")
        click("分享")
        waitForText("星河官网建设 · v0.2", substring = true)
    }

    @Test
    fun versionDetailOfAMissingVersionSaysSo() {
        loginDemo()
        showRoute("version-detail/{projectId}/{versionId}", "version-detail/1/99") { n, e -> VersionDetailRoute(this, n, e) }
        waitForText("没有找到该版本记录（可能已删除或权限不足）")
    }

    // ── certs / cert ──

    @Test
    fun certsShowsRightsByKindAndSyncsNewOnes() {
        loginDemo()
        showRoute("certs", "certs") { n, e -> nav = n; with(IpOverviewDestination(n)) { invoke(e) } }
        waitForText("一种茶饮自动封口装置")
        click("商标 1")
        gone("一种茶饮自动封口装置")
        assertTrue(shown("星河 商标"))
        click("全部 2")
        click("一键同步")
        waitForText("同步完成", substring = true)
        rule.waitUntil(8000) { runCatching { scrollTo("一种会员积分结算方法") }.isSuccess }
        scrollTo("一种茶饮自动封口装置")
        stub("cert/{id}")
        click("一种茶饮自动封口装置")
        waitForText("→ cert/1")
    }

    @Test
    fun certsAskForLoginFirst() {
        showRoute("certs", "certs") { n, e -> nav = n; with(IpOverviewDestination(n)) { invoke(e) } }
        waitForText("登录后可查看企业名下的商标、专利、软著及其到期与缴费提醒。")
    }

    @Test
    fun certShowsDuesAndFeeRecordsAndHandsThePatentToItsBusiness() {
        loginDemo()
        showRoute("cert/{id}", "cert/1") { n, e -> nav = n; with(IpDetailDestination(n)) { invoke(e) } }
        waitForText("一种茶饮自动封口装置")
        waitForText("第 2 年")
        assertTrue(shown("续展截止") && shown("第 3 年"))
        stub("asset-business/{qid}")
        click("办理年费缴纳")
        waitForText("→ asset-business/1")
        assertEquals("ZL202310000001.2", PatentFeeHandoff.take()?.patentNo)
    }

    private fun addQualification() = Backend.store.insert("qiyezizhi", org.json.JSONObject().put("xinyonghuxinxi_id", 1)
        .put("ud_zizhimingcheng_bd1c9c", "ISO9001 质量管理体系认证").put("ud_zhengshubianhao_3927e8", "Q2025-0099")
        .put("ud_fenlei_583844", "体系认证").put("ud_zhengshuzhuangtai_59914a", "有效").put("ud_fazhengjiguan_910868", "示例认证中心")).optLong("id")
        .also { WorkspaceCache.invalidate() }

    @Test
    fun certsListQualificationsByCategoryUnderOther() {
        val id = addQualification()
        loginDemo()
        showRoute("certs", "certs") { n, e -> nav = n; with(IpOverviewDestination(n)) { invoke(e) } }
        waitForText("其他 1")
        click("其他 1")
        waitForText("体系认证 (1)")
        stub("cert/{id}")
        click("ISO9001 质量管理体系认证")
        waitForText("→ cert/$id")
    }

    @Test
    fun certOfAQualificationShowsItsCertificate() {
        val id = addQualification()
        loginDemo()
        showRoute("cert/{id}", "cert/$id") { n, e -> nav = n; with(IpDetailDestination(n)) { invoke(e) } }
        waitForText("资质详情")
        assertTrue(shown("Q2025-0099") && shown("示例认证中心"))
    }
}
