package com.nortafen.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.nortafen.backend.Backend
import java.io.ByteArrayInputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Routes of the tasks area: my tasks, task detail, task create. */
class TaskScreensTest : RouteTest() {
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
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun gone(text: String) = rule.waitUntil(8000) { !shown(text) }
    private fun activity(): Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
    /** Scrolls the page's list until [text] shows (the list may still be rebuilt while it loads). */
    private fun scrollTo(text: String) = rule.waitUntil(8000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }
    private fun task(id: Long) = Backend.store.byId("ud_renwu_098451", id)!!

    /** Answers the open image picker with one picture. */
    private fun pickImage(name: String) {
        val uri = Uri.parse("content://images/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        val asked = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun showTasks() = showRoute("tasks", "tasks") { n, e -> nav = n; with(AppNavTasksEntry(n)) { Content(e) } }
    private fun showTask(id: Long) = showRoute("task-detail/{id}", "task-detail/$id") { n, e -> nav = n; TaskDetailRoute(this, n, e) }

    // ── tasks ──

    @Test
    fun tasksFiltersByStatusSearchesAndOpensOne() {
        loginDemo()
        showTasks()
        waitForText("提供公司介绍文案")
        assertTrue(shown("首页设计稿") && shown("共 3 项"))
        click("已完成")
        gone("提供公司介绍文案")
        assertTrue(shown("首页设计稿"))
        click("全部")
        rule.onAllNodesWithContentDescription("搜索")[0].performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("文案")
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        gone("首页设计稿")
        assertTrue(shown("提供公司介绍文案") && shown("共 1 项"))
        stub("task-detail/{id}")
        click("提供公司介绍文案")
        waitForText("→ task-detail/3")
    }

    @Test
    fun tasksLoadsTheNextPage() {
        (1..20).forEach { i ->
            Backend.store.insert("ud_renwu_098451", JSONObject().put("ud_mingcheng_83557b", "批量任务 $i").put("ud_wanchengzhuangtai_079053", "待开始")
                .put("ud_xiangmuliebiao_xiangmuliebiao_963993", 1).put("ud_account_account_834fe1", 1))
        }
        loginDemo()
        showTasks()
        waitForText("共 23 项", substring = true)
        waitForText("首页设计稿")
        scrollTo("加载更多")
        assertFalse(shown("批量任务 1"))
        click("加载更多")
        scrollTo("批量任务 1")
    }

    // ── task-detail ──

    @Test
    fun taskDetailMarksDoneAndUndoes() {
        loginDemo()
        showTask(3)
        waitForText("提供公司介绍文案")
        click("标记为已完成")
        waitForText("撤销完成")
        assertEquals("已完成", task(3).optString("ud_wanchengzhuangtai_079053"))
        click("撤销完成")
        waitForText("标记为已完成")
        assertEquals("待开始", task(3).optString("ud_wanchengzhuangtai_079053"))
    }

    @Test
    fun taskDetailConfirmsCompletionForTheCustomer() {
        loginDemo()
        showTask(1)
        waitForText("待客户确认")
        click("确认完成")
        waitForText("客户已确认")
        assertTrue(task(1).optBoolean("ud_quren_gongshi"))
    }

    @Test
    fun taskDetailEditsTheTaskAndCommentsOnIt() {
        loginDemo()
        showTask(3)
        waitForText("提供公司介绍文案")
        click("编辑任务")
        waitForText("保存")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("关于我们页面文案，附公司照片")
        click("保存")
        waitForText("关于我们页面文案，附公司照片")
        assertEquals("关于我们页面文案，附公司照片", task(3).optString("ud_xiangqing_7e3acb"))
        click("编辑任务")
        click("写评论")
        rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { n -> rule.onAllNodes(hasSetTextAction())[n - 1].performTextInput("文案周三前给到") }
        click("发送")
        gone("发送")
        click("关闭")
        click("编辑任务")
        waitForText("文案周三前给到")
    }

    @Test
    fun taskDetailUploadsAPicture() {
        loginDemo()
        showTask(3)
        waitForText("还没有附件，可上传交付截图或材料图片")
        click("+ 上传图片")
        pickImage("photo.png")
        gone("还没有附件，可上传交付截图或材料图片")
        assertEquals(1, Backend.store.find("deliverable", "ud_suoshurenwu_id" to 3).size)
    }

    @Test
    fun taskDetailOfAMissingTaskSaysSo() {
        loginDemo()
        showTask(99)
        waitForText("没有找到该任务（可能已删除或权限不足）")
    }

    // ── task-create ──

    @Test
    fun taskCreateRefusesABlankNameThenCreatesWithAPicture() {
        loginDemo()
        showRoute("task-create/{projectId}", "task-create/1") { n, e -> nav = n; with(AppNavTaskCreateEntry(n)) { Content(e) } }
        waitForText("任务名称 *")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(" ")
        click("保存")
        waitForText("任务名称必填")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("准备域名备案材料")
        click("需要客户确认")
        click("+ 添加图片")
        pickImage("id.png")
        waitForText("图片 1")
        click("保存")
        gone("新建任务")
        val row = Backend.store.find("ud_renwu_098451", "ud_mingcheng_83557b" to "准备域名备案材料").single()
        assertTrue(row.optString("ud_biaoqian_4a20dd").contains("需客户确认"))
        assertEquals(1, Backend.store.find("deliverable", "ud_suoshurenwu_id" to row.opt("id")).size)
    }
}
