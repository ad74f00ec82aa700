/*
 * Shows one task's details and attachments and lets the user share the task, confirm it as the
 * customer, toggle its done state, edit it, comment on it and upload images. A single
 * LaunchedEffect keyed on taskId and a retry counter loads the task and its attachments into
 * remembered state, and the body switches between loading, error and detail views from that state.
 * Action callbacks and the helper effects they call get the MutableState holders themselves, so
 * they can write results, errors and busy flags back into the screen. The edit drawer and comment
 * dialog are drawn after the main column and appear only while their selection state is non-null.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.ProjectWsApi
import com.nortafen.app.data.Session
import com.nortafen.app.data.WorkspaceData
import com.nortafen.app.data.WsTask
import com.nortafen.app.platform.formatFixed
import com.nortafen.app.platform.rememberFilePicker
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.RichTextBlock
import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.launch

@Composable
fun TaskDetailScreen(taskId: Long, onBack: () -> Unit) {
    // Read on each recomposition and used only for the canComplete permission check further down.
    val accountId = Session.accountId()
    val scope = rememberCoroutineScope()
    // The holder is kept as a separate val next to the delegated var so it can be handed to helper
    // actions and effects, which then write the task directly; the same pattern is used for retry,
    // actionBusy, actionError, editTask, selectedTask and saving.
    val taskState = remember { mutableStateOf<NortafenApi.TaskFull?>(null) }
    var task by taskState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // A plain counter whose only job is to be a LaunchedEffect key: any increment re-runs the
    // load.
    val retryState = remember { mutableStateOf(0) }
    var retry by retryState
    var attachments by remember { mutableStateOf<List<NortafenApi.TaskAttachment>>(emptyList()) }
    var uploading by remember { mutableStateOf(false) }
    var uploadError by remember { mutableStateOf("") }
    // One busy flag shared by the confirm and toggle buttons, so while either action runs both
    // buttons show loading.
    val actionBusyState = remember { mutableStateOf(false) }
    var actionBusy by actionBusyState
    val actionErrorState = remember { mutableStateOf("") }
    var actionError by actionErrorState

    // 编辑 / 评论（复用项目工作台的抽屉与评论弹窗）
    var workspace by remember { mutableStateOf<WorkspaceData?>(null) }
    val editTaskState = remember { mutableStateOf<WsTask?>(null) }
    var editTask by editTaskState
    var openingEdit by remember { mutableStateOf(false) }
    val selectedTaskState = remember { mutableStateOf<WsTask?>(null) }
    var selectedTask by selectedTaskState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var sharePayload by remember { mutableStateOf<SharePayload?>(null) }

    // 加载任务详情 + 附件。
    LaunchedEffect(taskId, retry) {
        // Every action on this screen bumps retry when it succeeds, which re-runs this load. That
        // is how the task, its attachments and the done state get refreshed after each change.
        loading = true; error = ""
        // The task fetch and the attachment fetch run one after the other in the same coroutine.
        try {
            task = NortafenApi.fetchTaskFull(taskId)
            // A failed attachment fetch is swallowed into an empty list so the task itself still
            // renders; only the task fetch can put the screen into its error state.
            attachments = runCatching { NortafenApi.fetchTaskAttachments(taskId) }.getOrElse { emptyList() }
            // A null result without an exception is treated as not found or not permitted, so the
            // error branch below shows a specific message instead of the generic one.
            if (task == null) error = "没有找到该任务（可能已删除或权限不足）"
        } catch (e: Exception) {
            // An exception without a message falls back to a generic network-error text.
            error = e.message ?: "网络异常"
        } finally {
            // Cleared in finally so the loading view never sticks, whether the fetch succeeded,
            // returned null or threw.
            loading = false
        }
    }

    // 选中图片后上传为任务附件。
    val pick = rememberFilePicker(multiple = true) { picked ->
        scope.launch {
            // Clears the previous upload error so a stale message does not stay next to a new
            // attempt.
            uploading = true; uploadError = ""
            try {
                // If the task has not loaded yet, the project id falls back to 0L.
                NortafenApi.uploadTaskAttachment(taskId, task?.projectId ?: 0L, picked.bytes, picked.name, picked.mimeType)
                // Only the attachment list is re-fetched here, not the whole task, and unlike the
                // initial load a failure at this step shows up as an upload error.
                attachments = NortafenApi.fetchTaskAttachments(taskId)
            } catch (e: Exception) {
                uploadError = e.message ?: "上传失败"
            } finally {
                uploading = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("任务详情", onBack) {
            // Greyed out and not clickable until a task is loaded, because the payload is built
            // from its fields.
            Text("分享", fontSize = 13.sp, color = if (task == null) Brand.ink3 else Brand.blue,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = task != null) {
                        // doneDate serves as both completion date and due date: with done true it
                        // becomes "完成于 <day>", otherwise "截止 <day>", and a null date gives an
                        // empty label.
                        task?.let { t ->
                            sharePayload = SharePayloads.task(
                                taskId = t.id, name = t.name, status = t.status,
                                projectName = t.projectName, detail = t.detail,
                                result = t.result,
                                dueLabel = t.doneDate?.let { (if (t.done) "完成于 " else "截止 ") + Dates.day(it) }.orEmpty())
                        }
                    }.padding(horizontal = 10.dp, vertical = 6.dp))
        }
        // The sheet stays composed while the payload is non-null; its dismiss callback clears the
        // payload to close it.
        sharePayload?.let { payload -> ShareSheet(payload) { sharePayload = null } }

        when {
            // Loading is tested first, so during a reload the old error or old details are hidden
            // behind the spinner.
            loading -> LoadingBox()
            // Incrementing retry changes a LaunchedEffect key and re-runs the load; a blank error
            // with a null task falls back to a generic failure text.
            error.isNotBlank() || task == null -> ErrorBox(error.ifBlank { "加载失败" }) { retry++ }
            else -> {
                // The branch before this one already handles a null task, so the non-null
                // assertion holds in this branch.
                val t = task!!
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.md)) {
                    // 标题 + 状态
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md)).background(Color.White).padding(Space.md)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A blank name is replaced by the id label, e.g. id 42 shows "任务 #42".
                            Text(text = t.name.ifBlank { "任务 #${t.id}" }, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // A blank status shows as not started; the badge is green once the
                            // task is done and blue otherwise.
                            StatusBadge(t.status.ifBlank { "待开始" }, if (t.done) Brand.green else Brand.blue)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(text = "任务 #${t.id}" + if (t.projectName.isBlank()) "" else " · ${t.projectName}", color = Brand.ink3, fontSize = 11.5.sp)
                        // The pending-confirmation badge wins over the confirmed badge if the task
                        // carries both flags.
                        if (t.needCustomerConfirm) {
                            Spacer(Modifier.height(8.dp))
                            StatusBadge("待客户确认", Brand.orange)
                        } else if (t.customerConfirmed) {
                            Spacer(Modifier.height(8.dp))
                            StatusBadge("客户已确认", Brand.green)
                        }
                    }

                    // 客户待确认任务 → “确认完成”。
                    if (t.needCustomerConfirm) {
                        Spacer(Modifier.height(Space.sm))
                        // The action gets the holders for retry, error and busy state along with
                        // the task id, so its result is reported through this screen's state.
                        PrimaryButton("确认完成", onClick = ConfirmTaskAction(scope, retryState, actionErrorState, taskId, actionBusyState),
                            modifier = Modifier.fillMaxWidth(), loading = actionBusy)
                        Spacer(Modifier.height(6.dp))
                        Text("确认后任务置为「已完成」，并记录客户已确认。", color = Brand.ink3, fontSize = 11.5.sp)
                        // The error text is shared with the toggle action, so a failure from
                        // either action appears under both buttons when both are shown.
                        if (actionError.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(actionError, color = Brand.red, fontSize = 12.sp)
                        }
                    }

                    // 有权限的账号 → 标记/撤销完成。
                    if (t.canComplete(accountId)) {
                        Spacer(Modifier.height(Space.sm))
                        val label = if (t.done) "撤销完成" else "标记为已完成"
                        // The current task snapshot is passed too, so the action works from the
                        // state shown at the time of composition.
                        PrimaryButton(label, onClick = ToggleTaskStatusAction(scope, retryState, actionErrorState, taskId, t, actionBusyState),
                            modifier = Modifier.fillMaxWidth(), loading = actionBusy)
                        if (actionError.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(actionError, color = Brand.red, fontSize = 12.sp)
                        }

                        // 编辑任务：复用工作台抽屉。
                        Spacer(Modifier.height(Space.sm))
                        Box(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md))
                                .background(Color.White).clickable {
                                    // Reads the task at tap time rather than capturing the value
                                    // from when the button was composed.
                                    val cur = task
                                    // openingEdit blocks repeated taps from starting several
                                    // workspace loads at once.
                                    if (cur != null && !openingEdit) {
                                        openingEdit = true; actionError = ""
                                        scope.launch {
                                            // Loads the whole project workspace, because the
                                            // drawer works on a workspace task, and this task is
                                            // then looked up in it by id.
                                            runCatching { ProjectWsApi.bootstrap(cur.projectId) }
                                                .onSuccess { ws ->
                                                    workspace = ws
                                                    editTask = ws.tasks.firstOrNull { it.id == taskId }
                                                    // The drawer opens only when the task exists in the
                                                    // loaded workspace; otherwise the reason goes into
                                                    // the shared action error.
                                                    if (editTask == null) actionError = "这条任务不在当前工作台里，暂时无法编辑"
                                                }
                                                .onFailure { actionError = it.message ?: "打开编辑失败" }
                                            // Reset after both success and failure, since
                                            // runCatching turns any exception into the failure
                                            // path.
                                            openingEdit = false
                                        }
                                    }
                                }.padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(if (openingEdit) "正在打开编辑…" else "编辑任务", color = Brand.blue, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }

                    if (t.category.isNotBlank() || t.tags.isNotBlank()) {
                        Spacer(Modifier.height(Space.md))
                        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md)).background(Color.White).padding(Space.md)) {
                            // Each row appears only when its own value is non-blank.
                            if (t.category.isNotBlank()) Kv("分类", t.category)
                            if (t.displayTags.isNotBlank()) Kv("标签", t.displayTags)
                        }
                    }

                    Spacer(Modifier.height(Space.md))
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md)).background(Color.White).padding(Space.md)) {
                        // Every row in this card is shown only when its value is non-null, so the
                        // card can be empty.
                        t.startDate?.let { Kv("开始时间", Dates.dayTime(it)) }
                        t.doneDate?.let { Kv(if (t.done) "完成日期" else "截止日期", Dates.day(it)) }
                        // Hours and fee go through fmt, so 3.0 shows as "3 小时" and a fractional
                        // value keeps two decimals.
                        t.hours?.let { Kv("工时", "${fmt(it)} 小时") }
                        t.fee?.let { Kv("费用", "¥${fmt(it)}") }
                        t.createdAt?.let { Kv("创建时间", Dates.dayTime(it)) }
                    }

                    Spacer(Modifier.height(Space.md))
                    SectionTitle("任务详情")
                    Spacer(Modifier.height(Space.sm))
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md))
                        .background(Color.White).padding(Space.md)) {
                        // The detail is drawn as plain text, while the result below goes through
                        // RichTextBlock.
                        Text(text = t.detail.ifBlank { "（未填写）" }, color = Brand.ink, fontSize = 13.sp, lineHeight = 20.sp)
                    }

                    if (t.result.isNotBlank()) {
                        Spacer(Modifier.height(Space.md))
                        SectionTitle("完成结果")
                        Spacer(Modifier.height(Space.sm))
                        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md))
                            .background(Color.White).padding(Space.md)) {
                            RichTextBlock(raw = t.result, modifier = Modifier.fillMaxWidth())
                        }
                    }

                    Spacer(Modifier.height(Space.md))
                    SectionTitle("附件")
                    Spacer(Modifier.height(Space.sm))
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md))
                        .background(Color.White).padding(Space.md)) {
                        if (attachments.isEmpty()) {
                            Text("还没有附件，可上传交付截图或材料图片", color = Brand.ink3, fontSize = 12.sp)
                        } else {
                            attachments.forEach { f ->
                                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // One line per attachment; a blank name falls back to the
                                    // attachment id, and the status string is shown as received.
                                    Text(text = f.name.ifBlank { "附件 #${f.id}" }, color = Brand.ink, fontSize = 12.5.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                    Text(text = f.status, color = Brand.ink3, fontSize = 11.sp)
                                }
                            }
                        }
                        if (uploadError.isNotBlank()) {
                            Spacer(Modifier.height(6.dp)); Text(uploadError, color = Brand.red, fontSize = 11.5.sp)
                        }

                        Spacer(Modifier.height(8.dp))
                        // RoundedCornerShape(50) rounds by fifty percent, which gives the button a
                        // pill shape.
                        Box(modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(if (uploading) Brand.ink3 else Brand.blue)
                            .clickable { if (!uploading) pick() }
                            .padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(if (uploading) "上传中…" else "+ 上传图片", color = Color.White, fontSize = 12.5.sp)
                        }
                    }

                    Spacer(Modifier.height(Space.xl))
                }
            }
        }
    }

    // The drawer appears only after the edit bootstrap has set both editTask and workspace;
    // closing it clears editTask only.
    editTask?.let { t ->
        workspace?.let { ws ->
            val projectId = task?.projectId ?: 0L
            // canEdit comes from the workspace task, not from the loaded task detail.
            TaskDrawer(task = t, workspace = ws, onClose = { editTask = null }, canEdit = t.canEdit, onSave = { name, detail, category, hours, startDate, resourceId, tags, doneDate, customerConfirm, status ->
                if (listOfNotNull(name, detail, category, hours, startDate, resourceId, tags, doneDate, customerConfirm, status).isEmpty()) {
                    editTask = null
                } else if (!saving) {
                    saving = true; actionError = ""
                    // Closes the drawer and reloads only when the save went through; a failed save
                    // keeps the drawer open with the user's input.
                    scope.launch {
                        // A null detail from the drawer falls back to the current detail; the
                        // editTask, retry, error and saving holders are passed so the effect can
                        // close the drawer, trigger a reload, report errors and clear the flag.
                        saveTaskEffect(t, projectId, status, null, null, hours, detail ?: t.detail, resourceId, null, doneDate,
                            startDate, category, editTaskState, retryState, actionErrorState, savingState)
                    }
                }
            }, onComment = { selectedTask = it })
        }
    }

    // 复用工作台的评论弹窗。
    selectedTask?.let { t ->
        CommentDialog(task = t.displayName, onClose = { selectedTask = null }, onSubmit = { text ->
            scope.launch { addCommentEffect(text, t, taskState, selectedTaskState, retryState, actionErrorState) }
        })
    }
}

/**
 * Draws one label-value row with a fixed 76 dp label column, so values in a card line up.
 */
@Composable
private fun Kv(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(text = label, color = Brand.ink3, fontSize = 12.5.sp, modifier = Modifier.width(76.dp))
        Text(text = value, color = Brand.ink, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
    }
}

/**
 * A value with no fractional part prints as a whole number, e.g. 12.0 gives "12"; any other value
 * goes to formatFixed with 2 digits.
 */
private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else formatFixed(v, 2)
