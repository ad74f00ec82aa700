package com.nortafen.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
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
import com.nortafen.backend.Backend
import java.io.ByteArrayInputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Routes of the tasks area, opened by their nortafen:// links: my tasks, task detail, task create. */
class TaskScreensTest : RouteTest() {
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun gone(text: String) = rule.waitUntil(8000) { !shown(text) }
    /** Scrolls the page's list until [text] shows (the list may still be rebuilt while it loads). */
    private fun scrollTo(text: String) = rule.waitUntil(8000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }
    private fun task(id: Long) = Backend.store.byId("ud_renwu_098451", id)!!

    /** Logs in and opens [link], waiting for [text]. */
    private fun openAs(link: String, text: String) = loginDemo().let { open(link).get().also { waitForText(text) } }

    /** Answers the image picker [app] opened with one picture. */
    private fun pickImage(app: Activity, name: String) {
        val uri = Uri.parse("content://images/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // ── tasks ──

    @Test
    fun tasksFiltersByStatusSearchesAndOpensOne() {
        openAs("nortafen://tasks", "提供公司介绍文案")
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
        click("提供公司介绍文案")
        waitForText("标记为已完成")
    }

    @Test
    fun tasksLoadsTheNextPage() {
        (1..20).forEach { i ->
            Backend.store.insert("ud_renwu_098451", JSONObject().put("ud_mingcheng_83557b", "批量任务 $i").put("ud_wanchengzhuangtai_079053", "待开始")
                .put("ud_xiangmuliebiao_xiangmuliebiao_963993", 1).put("ud_account_account_834fe1", 1))
        }
        openAs("nortafen://tasks", "首页设计稿")
        waitForText("共 23 项", substring = true)
        scrollTo("加载更多")
        assertFalse(shown("批量任务 1"))
        click("加载更多")
        scrollTo("批量任务 1")
    }

    // ── task-detail ──

    @Test
    fun taskDetailMarksDoneAndUndoes() {
        openAs("nortafen://task-detail/3", "提供公司介绍文案")
        click("标记为已完成")
        waitForText("撤销完成")
        assertEquals("已完成", task(3).optString("ud_wanchengzhuangtai_079053"))
        click("撤销完成")
        waitForText("标记为已完成")
        assertEquals("待开始", task(3).optString("ud_wanchengzhuangtai_079053"))
    }

    @Test
    fun taskDetailConfirmsCompletionForTheCustomer() {
        openAs("nortafen://task-detail/1", "待客户确认")
        click("确认完成")
        waitForText("客户已确认")
        assertTrue(task(1).optBoolean("ud_quren_gongshi"))
    }

    @Test
    fun taskDetailEditsTheTaskAndCommentsOnIt() {
        openAs("nortafen://task-detail/3", "提供公司介绍文案")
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
        val app = openAs("nortafen://task-detail/3", "还没有附件，可上传交付截图或材料图片")
        click("+ 上传图片")
        pickImage(app, "photo.png")
        gone("还没有附件，可上传交付截图或材料图片")
        assertEquals(1, Backend.store.find("deliverable", "ud_suoshurenwu_id" to 3).size)
    }

    @Test
    fun taskDetailOfAMissingTaskSaysSo() {
        openAs("nortafen://task-detail/99", "没有找到该任务（可能已删除或权限不足）")
    }

    // ── task-create ──

    @Test
    fun taskCreateRefusesABlankNameThenCreatesWithAPicture() {
        // Pushed onto home as a link the running app receives, so saving returns there.
        loginDemo()
        val app = open().apply { newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nortafen://task-create/1"))) }.get()
        waitForText("任务名称 *")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(" ")
        click("保存")
        waitForText("任务名称必填")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("准备域名备案材料")
        click("需要客户确认")
        click("+ 添加图片")
        pickImage(app, "id.png")
        waitForText("图片 1")
        click("保存")
        gone("新建任务")
        waitForText("发现")
        val row = Backend.store.find("ud_renwu_098451", "ud_mingcheng_83557b" to "准备域名备案材料").single()
        assertTrue(row.optString("ud_biaoqian_4a20dd").contains("需客户确认"))
        assertEquals(1, Backend.store.find("deliverable", "ud_suoshurenwu_id" to row.opt("id")).size)
    }
}
