/*
 * Renders a form for creating a task inside one project and hands its state to a save path that
 * runs in a coroutine. Every field lives in a remembered MutableState holder. The composable reads
 * these holders to draw the screen and passes the holders themselves to the save button's click
 * handler. launchTaskCreation checks the trimmed name and refuses a second save while isSaving is
 * set. It then clears the old error and launches createTaskWithAttachments in the screen's
 * coroutine scope. Field draws both text inputs, laying a placeholder under the editable text.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.rememberFilePicker
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TaskCreateScreen(
    projectId: Long,
    projectName: String,
    onBack: () -> Unit,
    onCreated: () -> Unit,
) {
    // The name starts with a default text, so the required-name check passes unless the user
    // clears it or leaves only whitespace.
    val taskName = remember { mutableStateOf("新任务") }
    val detail = remember { mutableStateOf("") }
    // Holds a day count, not a date; the chips below compare against it by equality, so only a
    // value of 3, 7, 14 or 30 highlights a chip.
    val selectedDays = remember { mutableStateOf(7) }   // 默认 7 天后
    val requireConfirm = remember { mutableStateOf(false) }
    // isSaving and saveError are shared with launchTaskCreation; the save button's colour and
    // label and the red error text recompose from them.
    val isSaving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf("") }
    // 附件（最多 9 张图片）
    val isUploading = remember { mutableStateOf(false) }
    val attachments = remember { mutableStateOf<List<PickedFile>>(emptyList()) }
    // This scope belongs to the composition, so a save launched from it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Appending and then take(9) caps the list at nine and keeps the earliest entries. With 8
    // selected and 3 more picked, the list holds 9 and the rest are discarded.
    val pickFile = rememberFilePicker(multiple = true) { file ->
        attachments.value = (attachments.value + file).take(9)
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar(title = "新建任务", onBack = onBack)

        // The whole form scrolls, so the save button at the end of the column stays reachable on
        // short screens.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg)) {
            // 所属项目（只读，顶部只读）
            if (projectName.isNotBlank()) {
                Text("项目", color = Brand.ink3, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text(projectName, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(Space.md))
            }

            // 任务名称（必填）
            Field(label = "任务名称 *", value = taskName.value, onValueChange = { taskName.value = it },
                maxLines = 1, placeholder = "必填")
            Spacer(Modifier.height(Space.md))

            // 任务详情（选填，不填默认用名称）
            Field(label = "任务详情", value = detail.value, onValueChange = { detail.value = it },
                maxLines = 8, placeholder = "选填，不填默认用名称")
            Spacer(Modifier.height(Space.md))

            // 完成日期：3/7/14/30 天后（默认 7 天后）
            Text("完成日期", color = Brand.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                // Each chip's selected look is recomputed from selectedDays on every
                // recomposition; tapping a chip writes its day count, which deselects the previous
                // one.
                listOf(3, 7, 14, 30).forEach { d ->
                    val sel = selectedDays.value == d
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) Brand.blue else Color.White)
                            .clickable { selectedDays.value = d }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) { Text("$d 天后", color = if (sel) Color.White else Brand.ink2, fontSize = 12.sp) }
                }
            }
            Spacer(Modifier.height(Space.md))

            // 需要客户确认 checkbox（选中后任务带「待客户确认」标记，确认前状态不置为已完成）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.md))
                    .background(Color.White)
                    .clickable { requireConfirm.value = !requireConfirm.value }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("需要客户确认", color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text("勾选后任务带「待客户确认」标记，客户确认后状态才置为已完成", color = Brand.ink3, fontSize = 11.5.sp)
                }
                Spacer(Modifier.width(10.dp))
                // The status text only reflects requireConfirm; the toggle is the clickable on the
                // whole Row, so a tap anywhere in the row flips it.
                Text(
                    if (requireConfirm.value) "✓ 已勾选" else "未勾选",
                    color = if (requireConfirm.value) Brand.blue else Brand.ink3,
                    fontSize = 12.sp,
                    fontWeight = if (requireConfirm.value) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            Spacer(Modifier.height(Space.md))

            // 附件：最多 9 张图片。点"+ 添加图片"挑本地图片；
            // 已选的用"移除"撤掉。
            Text("附件（可选，最多 9 张图片）", color = Brand.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            if (attachments.value.isNotEmpty()) {
                // Labels use the current index, so the remaining images renumber after a removal;
                // list minus drops only the first element equal to f.
                attachments.value.forEachIndexed { i, f ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("图片 ${i + 1}", modifier = Modifier.weight(1f), color = Brand.ink, fontSize = 12.5.sp)
                        Text("移除", color = Brand.red, fontSize = 12.sp,
                            modifier = Modifier.clickable { attachments.value = attachments.value - f })
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            // The nine-item cap is applied only in the picker callback, so this button stays
            // active even with nine images selected.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White)
                    .clickable { pickFile() }.padding(horizontal = 16.dp, vertical = 8.dp),
            ) { Text("+ 添加图片", color = Brand.blue, fontSize = 12.5.sp) }

            // Shown only when non-blank; launchTaskCreation fills it for an empty name and clears
            // it at the start of each accepted save.
            if (saveError.value.isNotBlank()) {
                Spacer(Modifier.height(Space.sm))
                Text(saveError.value, color = Brand.red, fontSize = 12.sp)
            }
            Spacer(Modifier.height(Space.xl))

            // 保存按钮（放在页面流尾部）
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.pill))
                    .background(if (isSaving.value) Brand.ink3 else Brand.blue)
                    .clickable(onClick = CreateTaskAction(scope, taskName, detail, selectedDays, projectId, requireConfirm,
                        attachments, isUploading, saveError, isSaving, onCreated))
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                // isUploading is checked first, so its label takes precedence when both flags are
                // true.
                Text(
                    when { isUploading.value -> "上传附件中…"; isSaving.value -> "保存中…"; else -> "保存" },
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.height(Space.sm))
            Text("任务建好后可以在项目详情里勾选完成；进度由服务商同步。", color = Brand.ink3, fontSize = 11.sp)
        }
    }
}

/** 「保存」按钮（[CreateTaskAction]）：校验任务名称后在 [scope] 里创建任务并上传附件。 */
internal fun launchTaskCreation(
    scope: CoroutineScope,
    taskName: MutableState<String>,
    detail: MutableState<String>,
    selectedDays: MutableState<Int>,
    projectId: Long,
    requireConfirm: MutableState<Boolean>,
    attachments: MutableState<List<PickedFile>>,
    isUploading: MutableState<Boolean>,
    saveError: MutableState<String>,
    isSaving: MutableState<Boolean>,
    onCreated: () -> Unit,
) {
    // Trimming makes a name of only spaces fail the check below, and the trimmed value is what is
    // handed on, not the raw field.
    val name = taskName.value.trim()
    if (name.isBlank()) {
        saveError.value = "任务名称必填"
        return
    }
    // The button stays clickable while saving, since only its colour changes, so this guard is
    // what stops a second tap from starting a second save. It runs after the name check, so a
    // blank name still reports an error during a save.
    if (isSaving.value) return
    isSaving.value = true
    // Clearing the previous message here hides the red error text as soon as a new attempt starts.
    saveError.value = ""
    // The MutableState holders are passed rather than their values, so createTaskWithAttachments
    // can read the current form and set isUploading, saveError and isSaving. Those flags drive the
    // button label and the error text.
    scope.launch {
        // projectId and the trimmed name are fixed at tap time, while detail, days, confirmation
        // and attachments are passed as holders.
        createTaskWithAttachments(projectId, name, detail, selectedDays, requireConfirm,
            attachments, isUploading, onCreated, saveError, isSaving)
    }
}

/** 本地表单字段：label + 单/多行输入框（白底圆角）。 */
@Composable
private fun Field(
    label: String, value: String, onValueChange: (String) -> Unit,
    maxLines: Int, placeholder: String,
) {
    Column {
        Text(label, color = Brand.ink3, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // Multi-line fields get a 140dp minimum height so the detail box reads as a text area even
        // when empty; single-line fields size to their content.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = if (maxLines > 1) 140.dp else 0.dp)
                .clip(RoundedCornerShape(Radius.sm)).background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The placeholder sits in the same Box, drawn before the text field, and disappears
            // once value is non-empty; even a single space hides it.
            if (value.isEmpty()) Text(placeholder, color = Brand.ink3, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Passing maxLines through lets one composable serve both the one-line name input and
            // the eight-line detail input.
            BasicTextField(
                value = value, onValueChange = onValueChange,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Brand.ink),
                maxLines = maxLines,
                cursorBrush = SolidColor(Brand.blue),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
