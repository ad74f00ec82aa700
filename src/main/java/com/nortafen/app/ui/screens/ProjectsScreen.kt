/*
 * Shows the signed-in user's projects with two linked filter rows, and lets the user join a
 * project with a password that is typed in or read from a scanned invite QR code. ProjectsScreen
 * keeps all of its state in remembered holders. A LaunchedEffect keyed on reloadTick loads the
 * list, and derived lists then recompute the chip counts and the filtered cards. The join dialog
 * passes its holders to onProjectText or onProjectAction, and both end in joinWith. joinWith calls
 * the join API, writes the outcome into joinMsg (whose wording also picks the message colour) and,
 * after a successful join, refetches the list into the same projects holder.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Project
import com.nortafen.app.data.Session
import com.nortafen.app.platform.rememberQrScanner
import com.nortafen.app.platform.urlDecode
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.PageState
import com.nortafen.app.ui.components.PortfolioPage
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// “我的项目”页：
// - 状态 chips / 类型 chips（级联计数），筛选后无结果时提供「重置筛选」。
// - 项目卡片列表（只读）：状态、分类、进度、起止日期、详情入口。
// - 「加入项目」弹窗：扫邀请二维码或手动输入项目密码。
@Composable
fun ProjectsScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenProject: (projectId: Long) -> Unit,
    onVerifyLink: () -> Unit = { openUrl("https://www.portal.example/shared-verify.html") },
) {
    // The early return comes before any state is remembered, so a logged-out user starts no fetch
    // and the dialog state is never created.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen("我的项目", "登录后可查看项目进度、起止时间与项目外链。", onOpenLogin, onBack)
        return
    }
    val projects = remember { mutableStateOf<List<Project>?>(null) }
    // Set by loadProjects together with the list. It decides between the verify notice and the
    // empty state in the PageState below.
    val verified = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // The filter value is the status text itself, or one of the FILTER_ sentinels, and it is
    // compared directly with Project.status.
    val status = remember { mutableStateOf(FILTER_DEFAULT) } // 默认只看「进行中」
    val type = remember { mutableStateOf(FILTER_TYPE_ALL) }
    val joinOpen = remember { mutableStateOf(false) }
    // Opening the dialog from the trailing link clears both joinPwd and joinMsg. Dismissing the
    // dialog clears only joinMsg, so a typed password survives a close through the dismiss paths.
    val joinPwd = remember { mutableStateOf("") }
    val joinMsg = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val errMsg = remember { mutableStateOf("") }
    // onRetry increments this counter. Because the LaunchedEffect is keyed on it, the fetch starts
    // again.
    val reloadTick = remember { mutableStateOf(0) }

    // 拉取项目列表；失败时回显错误信息。
    LaunchedEffect(reloadTick.value) {
        // Loading and the error are reset before every attempt, so a retry shows the loading state
        // instead of the old error.
        loading.value = true
        errMsg.value = ""
        try {
            // Projects and whether the account has a default profile are fetched together. Without
            // a profile the page shows the verify notice instead of the list.
            coroutineScope { loadProjects(projects, verified) }
        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic network-error text.
            errMsg.value = e.message ?: "网络异常"
        } finally {
            // Runs on success and failure alike, so the page never stays stuck in loading after an
            // error.
            loading.value = false
        }
    }

    val list = projects.value ?: emptyList()
    val statusV = status.value
    val typeV = type.value

    // 级联计数：状态计数基于当前类型筛选，类型计数基于当前状态筛选。
    val byType = remember(list, typeV) {
        if (typeV == FILTER_TYPE_ALL) list else list.filter { it.categoryLabel == typeV }
    }
    val byStatus = remember(list, statusV) {
        if (statusV == FILTER_ALL) list else list.filter { it.status == statusV }
    }
    val statusCounts = remember(byType) { byType.groupingBy { it.status }.eachCount() }
    val typeCounts = remember(byStatus) { byStatus.groupingBy { it.categoryLabel }.eachCount() }
    // The cards need both filters at once, unlike the two one-sided lists used for counting.
    val filtered = remember(list, statusV, typeV) {
        list.filter {
            (statusV == FILTER_ALL || it.status == statusV) &&
                (typeV == FILTER_TYPE_ALL || it.categoryLabel == typeV)
        }
    }
    // The order is: 全部, then 进行中 (even if no project has it), then known statuses in
    // Project.STATUS order if present, then any other present statuses in the order they were met.
    // The "!in this" check stops duplicates. Blank statuses never become chips.
    val statusOptions = remember(byType) {
        val present = byType.map { it.status }.filter { it.isNotBlank() }.toSet()
        buildList {
            add(FILTER_ALL)
            add(FILTER_DEFAULT)
            Project.STATUS.forEach { if (it != FILTER_DEFAULT && it in present) add(it) }
            present.forEach { if (it != FILTER_DEFAULT && it !in this) add(it) }
        }
    }
    val typeOptions = remember(byStatus) {
        // Sort keys are, in order: "未分类" last (false sorts before true), count descending, then
        // the name. For example, {未分类:5, App:2, Web:2} sorts to App, Web, 未分类. Only categories
        // present after the status filter appear.
        typeCounts.keys.sortedWith(compareBy({ it == "未分类" }, { -(typeCounts[it] ?: 0) }, { it }))
    }

    // 扫码结果：解析邀请链接或项目密码，识别到密码后填入并自动加入；否则提示手动输入。
    val onScanned = ProjectTextHandler(joinOpen, joinMsg, joinPwd, scope, onOpenProject, projects)
    val startScan = rememberQrScanner { onScanned(it) }
    // The arguments follow onProjectAction's parameter order. The password is read from joinPwd
    // when the button is pressed, not when this line runs.
    val onJoin = ProjectActionHandler(joinPwd, scope, joinMsg, onOpenProject, projects, joinOpen)

    if (joinOpen.value) {
        AlertDialog(
            onDismissRequest = { joinOpen.value = false; joinMsg.value = "" },
            confirmButton = { TextButton(onClick = { onJoin() }) { Text("加入") } },
            dismissButton = { TextButton(onClick = { joinOpen.value = false; joinMsg.value = "" }) { Text("取消") } },
            title = { Text("加入项目", fontWeight = FontWeight.SemiBold) },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("输入项目密码，或扫邀请二维码", color = Brand.ink2, fontSize = 13.sp)
                        TextButton(onClick = { startScan() }) { Text("扫码") }
                    }
                    Spacer(Modifier.height(Space.sm))
                    // Typing does not clear joinMsg, so the last result stays visible until
                    // another join attempt or a dismiss.
                    OutlinedTextField(value = joinPwd.value, onValueChange = { joinPwd.value = it }, singleLine = true, label = { Text("项目密码") })
                    if (joinMsg.value.isNotBlank()) {
                        Spacer(Modifier.height(Space.sm))
                        // The colour depends on the exact message text set in joinWith. Rewording
                        // those strings changes the colour: success prefixes are green, messages
                        // ending in "正在加入…" are grey, anything else is red.
                        val okTone = joinMsg.value.startsWith("加入成功") || joinMsg.value.startsWith("你已经在项目中")
                        val tone = if (okTone) Brand.green else if (joinMsg.value.endsWith("正在加入…")) Brand.ink3 else Brand.red
                        Text(joinMsg.value, color = tone, fontSize = 12.5.sp)
                    }
                }
            },
            containerColor = Brand.card,
        )
    }

    // The third flag is true only after a load that finished without error for an unverified
    // account. The fourth is true for a verified account with no projects. onRetry restarts the
    // fetch through reloadTick.
    PortfolioPage(
        title = "我的项目",
        state = PageState(
            loading.value,
            errMsg.value,
            !loading.value && errMsg.value.isBlank() && !verified.value,
            verified.value && list.isEmpty(),
        ),
        emptyTitle = "我的项目",
        emptyHint = "还没有交付项目",
        emptyReason = "签约后项目会在这里显示进度、起止时间与详情入口。",
        onRetry = { reloadTick.value++ },
        onVerify = onVerifyLink,
        onBack = onBack,
        trailing = {
            Text(
                "＋ 加入项目",
                modifier = Modifier.clickable { joinMsg.value = ""; joinPwd.value = ""; joinOpen.value = true }.padding(4.dp),
                color = Brand.blue,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = Space.sm, bottom = Space.xs)) {
                // The 全部 chip counts every project of the current type. Other chips use
                // statusCounts, and withCount drops a zero, so an always-present 进行中 with no
                // matches shows its bare label.
                FilterChips(
                    label = "状态",
                    chips = statusOptions.map { s -> FilterChip(s, s.withCount(if (s == FILTER_ALL) byType.size else statusCounts[s] ?: 0)) },
                    selected = statusV,
                    onSelect = { status.value = it },
                )
                // The type row appears only when at least two categories remain after the status
                // filter.
                if (typeOptions.size > 1) {
                    Spacer(Modifier.height(6.dp))
                    FilterChips(
                        label = "类型",
                        chips = buildList {
                            // Type chips always show their number, even 0, unlike status chips,
                            // which go through withCount.
                            add(FilterChip(FILTER_TYPE_ALL, "$FILTER_TYPE_ALL ${byStatus.size}"))
                            typeOptions.forEach { add(FilterChip(it, "$it ${typeCounts[it] ?: 0}")) }
                        },
                        selected = typeV,
                        onSelect = { type.value = it },
                    )
                }
            }
            // This branch also covers a list that loaded empty. Example: status 进行中 with all types
            // gives "当前没有「进行中」的项目". With both filters at their "all" values the tip reads
            // "当前没有的项目".
            if (filtered.isEmpty()) {
                // 筛选后无结果：提供「重置筛选」入口。
                val tip = buildString {
                    append("当前没有")
                    if (statusV != FILTER_ALL) append("「$statusV」")
                    if (typeV != FILTER_TYPE_ALL) append("「$typeV」")
                    append("的项目")
                }
                // Reset goes to 全部 for both rows, not back to the initial 进行中 default.
                FilterEmptyBox(tip, "重置筛选") { status.value = FILTER_ALL; type.value = FILTER_TYPE_ALL }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().diffuseBackground(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = Space.xs, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The whole filtered list and an index are passed, so the item reads its
                    // project by position in the current filtered list.
                    items(filtered.size) { index -> ProjectItemContent(filtered, onOpenProject, index) }
                }
            }
        }
    }
}

// 扫码结果（ProjectTextHandler）：解析邀请链接或项目密码，识别到密码后填入并自动加入；否则提示手动输入。
internal fun onProjectText(
    joinOpen: androidx.compose.runtime.MutableState<Boolean>,
    joinMsg: androidx.compose.runtime.MutableState<String>,
    joinPwd: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    onOpenProject: (Long) -> Unit,
    projects: androidx.compose.runtime.MutableState<List<Project>?>,
    raw: String,
) {
    // Every branch sets joinOpen to true, so the outcome of a scan is always visible in the
    // dialog.
    if (raw.isBlank()) {
        joinOpen.value = true
        joinMsg.value = "没有识别到二维码内容，请重新扫码或手动输入项目密码"
    } else {
        // A scan with no usable password leaves joinPwd unchanged, so whatever was typed before is
        // kept.
        val invite = parseInviteText(raw)
        if (invite.password.isBlank()) {
            joinOpen.value = true
            joinMsg.value = "二维码里没有识别到项目密码，请重新扫码或手动输入"
        } else {
            // The decoded password is copied into the field, so if the automatic join fails the
            // user can press 加入 to try again.
            joinPwd.value = invite.password
            joinOpen.value = true
            // The message starts with 已识别邀请, which stops joinWith from replacing it, and ends with
            // 正在加入…, which shows it in grey.
            joinMsg.value = if (invite.projectName.isNotBlank()) "已识别邀请：${invite.projectName}，正在加入…" else "已识别邀请，正在加入…"
            // The invite's project id is forwarded. After a successful join, joinWith closes the
            // dialog and opens that project.
            joinWith(scope, joinMsg, onOpenProject, projects, joinOpen, invite.password, invite.projectId)
        }
    }
}

// 「加入」按钮（ProjectActionHandler）：用输入框里的项目密码加入。
internal fun onProjectAction(
    joinPwd: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    joinMsg: androidx.compose.runtime.MutableState<String>,
    onOpenProject: (Long) -> Unit,
    projects: androidx.compose.runtime.MutableState<List<Project>?>,
    joinOpen: androidx.compose.runtime.MutableState<Boolean>,
) = joinWith(scope, joinMsg, onOpenProject, projects, joinOpen, joinPwd.value)

// 「加入项目」：用项目密码入组。pid>0 来自邀请二维码，加入后直接进该项目详情；否则仅刷新列表。
private fun joinWith(
    scope: kotlinx.coroutines.CoroutineScope,
    joinMsg: androidx.compose.runtime.MutableState<String>,
    onOpenProject: (Long) -> Unit,
    projects: androidx.compose.runtime.MutableState<List<Project>?>,
    joinOpen: androidx.compose.runtime.MutableState<Boolean>,
    pwd: String,
    projectId: Long = 0L,
) {
    // A blank password is rejected before any coroutine starts. The message matches no success
    // prefix, so it shows in red.
    if (pwd.isBlank()) { joinMsg.value = "请输入项目密码"; return }
    // The coroutine runs in the screen's remembered scope, which is cancelled when the screen
    // leaves composition.
    scope.launch {
        // An invite message set by onProjectText is kept. Manual joins show the plain progress
        // text instead.
        if (!joinMsg.value.startsWith("已识别邀请")) joinMsg.value = "正在加入…"
        // runCatching turns any thrown error into the onFailure branch, which shows the error's
        // message, or 加入失败 when it has none.
        runCatching { NortafenApi.joinProjectViaFlow(pwd) }
            .onSuccess { code ->
                joinMsg.value = when (code) {
                    2 -> "加入成功"
                    3 -> "你已经在项目中"
                    else -> "项目密码不正确"
                }
                // Only codes 2 and 3 refresh the list or navigate. A wrong password leaves the
                // dialog open with the red message.
                if (code == 2 || code == 3) {
                    // If the refetch fails, its error is dropped and the previous list is kept, or
                    // an empty list if none had loaded. verified is not touched here.
                    val list = runCatching { NortafenApi.fetchMyProjectsViaMember() }.getOrNull()
                    projects.value = list ?: projects.value ?: emptyList()
                    // Only a positive id, which comes from an invite link, closes the dialog and
                    // navigates. A manual join keeps the dialog open and shows the success text.
                    if (projectId > 0) {
                        joinOpen.value = false
                        onOpenProject(projectId)
                    }
                }
            }
            .onFailure { joinMsg.value = it.message ?: "加入失败" }
    }
}

// 解析二维码识别出的文本：含 nortafen://join 链接则抽 pwd/pid/name，否则整段当密码。
private fun parseInviteText(raw: String): InviteScan {
    // Trimming first lets scanned text with leading or trailing whitespace still match the link
    // prefix.
    val s = raw.trim()
    // Any text starting with this prefix, in any letter case, is parsed as a link. Everything else
    // falls through to the bare-password path.
    if (s.startsWith("nortafen://join", ignoreCase = true)) {
        // Without '?' the query is empty, the map is empty and the password is blank, which gives
        // the "no password found" message.
        val q = s.substringAfter('?', "")
        val kv = q.split('&').mapNotNull {
            val key = it.substringBefore('=', "").trim()
            if (key.isEmpty()) null else key to it.substringAfter('=', "")
        }.toMap()
        return InviteScan(
            password = kv["pwd"].orEmpty().urlDecode(),
            projectId = kv["pid"]?.toLongOrNull() ?: 0L,
            projectName = kv["name"].orEmpty().urlDecode(),
        )
    }
    // 非链接：当作项目密码（去掉空白/换行）。过长（明显不是密码）视为无效。
    val pwd = s.replace(Regex("\\s+"), "")
    // All whitespace is removed before the length check. For example, "ab c\n12" becomes "abc12".
    // An empty result or one longer than 64 characters counts as no password.
    return InviteScan(password = if (pwd.isEmpty() || pwd.length > 64) "" else pwd, projectId = 0, projectName = "")
}

/**
 * With a blank actionText only the message is shown, with no clickable link.
 */
@Composable
private fun FilterEmptyBox(text: String, actionText: String, onAction: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, color = Brand.ink2, fontSize = 13.5.sp, textAlign = TextAlign.Center)
            if (actionText.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(actionText, modifier = Modifier.clickable { onAction() }, color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * key is matched against the selected value and passed back from onSelect. label is the display
 * text, usually with a count appended.
 */
private data class FilterChip(val key: String, val label: String)

/**
 * These values share the same string space as real statuses and category labels, because filters
 * compare plain strings.
 */
private const val FILTER_ALL = "全部"
private const val FILTER_DEFAULT = "进行中"
private const val FILTER_TYPE_ALL = "全部类型"

/**
 * A count of zero or less adds nothing. For example, "进行中".withCount(0) gives "进行中" and
 * withCount(3) gives "进行中 3".
 */
private fun String.withCount(n: Int): String = if (n > 0) "$this $n" else this

@Composable
private fun FilterChips(
    label: String,
    chips: List<FilterChip>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 24dp label width keeps the chips of both filter rows starting at the same x
        // position.
        Text(label, color = Brand.ink3, fontSize = 11.sp, modifier = Modifier.width(24.dp))
        // chip 区横向可滚动，超出宽度不挤压列表。
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip counts as selected only when its key equals the current filter value exactly.
            chips.forEach { chip ->
                val isSel = chip.key == selected
                val bg = if (isSel) Brand.blue.copy(alpha = 0.12f) else Brand.card
                Text(
                    chip.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(bg)
                        .clickable { onSelect(chip.key) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (isSel) Brand.blue else Brand.ink2,
                    fontSize = 12.5.sp,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(16.dp))
    }
}

// 「我的项目」卡片（只读）：状态 badge → 分类 → #ID；进度条（无进度时只显示说明，不画条）；
// 起止日期；「项目详情」入口 + 「进入项目」（有 detailUrl 才显示）。
@Composable
fun ProjectCard(project: Project, onDetail: () -> Unit, onEnter: () -> Unit) {
    // A tap on the card and the 项目详情 link both call onDetail.
    CyCard(modifier = Modifier.fillMaxWidth(), onClick = onDetail) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                StatusBadge(project.status, projectStatusColor(project.status))
                Spacer(Modifier.width(6.dp))
                Text(
                    project.categoryLabel,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Brand.ink3.copy(alpha = 0.08f))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = Brand.ink2,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.weight(1f))
                Text("#${project.id}", color = Brand.ink3, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(project.displayName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)

            // A null progress skips the percentage and the bar and shows only progressNote.
            val progress = project.progressPct
            // Finished projects draw their percentage and bar in green, and all others in blue.
            val progressColor = if (project.finished) Brand.green else Brand.blue
            if (progress != null) {
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${progress}%", color = progressColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    Text(project.progressNote, color = Brand.ink3, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(6.dp))
                // A percentage becomes a fraction: 45 becomes 0.45. Values outside 0..100 are
                // clamped inside ProgressTrack.
                ProgressTrack(progress / 100f, progressColor)
            } else {
                // 无进度：不画进度条，只显示说明。
                Spacer(Modifier.height(8.dp))
                Text(project.progressNote, color = Brand.ink3, fontSize = 11.sp)
            }

            val timeLine = buildList {
                project.startDate?.let { add("开始 ${Dates.day(it)}") }
                // The remaining-days suffix appears only when daysToEnd is between 0 and 30. For
                // example, 5 gives "（剩 5 天）". Overdue or more distant deadlines show only the
                // date.
                project.endDate?.let { add("截止 ${Dates.day(it)}" + ((project.daysToEnd?.takeIf { it in 0..30 }?.let { "（剩 $it 天）" }).orEmpty())) }
            }
            if (timeLine.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // The start and end parts are joined with a full-width space, so they stay on one
                // line when both exist.
                Text(timeLine.joinToString("　"), color = Brand.ink2, fontSize = 12.sp, lineHeight = 18.sp)
            }
            if (project.tags.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(project.tags.joinToString(" · "), color = Brand.ink3, fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${Dates.day(project.createdAt)} 立项", color = Brand.ink3, fontSize = 11.5.sp)
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "项目详情 →",
                        modifier = Modifier.clickable { onDetail() }.padding(horizontal = 4.dp, vertical = 2.dp),
                        color = Brand.blue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // 「进入项目」仅在有项目外链时出现。
                    if (!project.detailUrl.isNullOrBlank()) {
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "进入项目 →",
                            modifier = Modifier.clickable { onEnter() }.padding(horizontal = 4.dp, vertical = 2.dp),
                            color = Brand.blue,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

// 简易进度条轨道（按比例填充业务色）。
@Composable
private fun ProgressTrack(fraction: Float, color: androidx.compose.ui.graphics.Color) {
    // The grey track always fills the width. The coloured box inside it covers only the clamped
    // fraction.
    Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Brand.line)) {
        val f = fraction.coerceIn(0f, 1f)
        // A fraction of zero or less draws no inner box, so an empty track shows only the
        // background.
        if (f > 0f) Box(modifier = Modifier.fillMaxWidth(f).fillMaxHeight().background(color))
    }
}

// 项目状态 → 颜色。
fun projectStatusColor(status: String): androidx.compose.ui.graphics.Color = when (status) {
    "已交付", "已完成", "已归档" -> Brand.green
    "已暂停" -> Brand.orange
    "待验收", "维护中" -> Brand.cyan
    "进行中" -> Brand.blue
    else -> Brand.ink2 // 未知状态：中性色
}
