/*
 * Shows a logged-in user's tasks across the projects tied to their workspace profile, with
 * status-group chips, debounced keyword search and paged loading. A first effect resolves the
 * project scope from WorkspaceCache and then sets scopeReady. A second effect, keyed on filter,
 * input, scope and retry, fetches the first page only after scopeReady is true. The list footer
 * appends further pages, and the retry counter re-runs both effects. Each task is drawn as a
 * TaskCard whose badge colour follows the same status groups as TASK_FILTERS.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Session
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.InlineSearchBar
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PageTopBar
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used both for the first page and for each load-more request; the next page's offset is the
 * number of tasks already loaded.
 */
private const val PAGE_SIZE = 20
/**
 * The wait applies only when the trimmed query is non-empty. Each keystroke restarts the fetch
 * effect and cancels its pending delay, so the request goes out 350 ms after typing stops.
 */
private const val SEARCH_DEBOUNCE_MS = 350L

// 状态分组：全部 / 待开始 / 进行中 / 已完成
internal val TASK_FILTERS = listOf(
    "全部" to null,
    "待开始" to listOf("新建", "待处理", "待开始"),
    "进行中" to listOf("进行中", "测试中"),
    "已完成" to listOf("已完成", "已确认", "已交付"),
)

/**
 * “我的任务”页：按当前身份的项目范围汇总任务，支持状态筛选与搜索。
 */
@Composable
fun TasksScreen(
    onBack: () -> Unit,
    onOpenTask: (Long) -> Unit,
    onLogin: () -> Unit = {},
) {
    // When logged out, the login prompt is shown and no state, effect or fetch is set up.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen(
            title = "我的任务",
            desc = "登录后可查看当前默认信用信息（客户档案）所关联项目的任务，并支持状态筛选与搜索。",
            onOpenLogin = onLogin,
            onBack = onBack,
        )
        return
    }

    var input by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf("全部") }
    var tasks by remember { mutableStateOf<List<NortafenApi.TaskItem>>(emptyList()) }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Only the ErrorBox increments this. Because both effects use it as a key, one bump reloads
    // the scope and refetches the first page.
    var retry by remember { mutableStateOf(0) }
    // 任务所属的项目范围，由 WorkspaceCache 给出；范围为空则不拉任务。
    var projectIds by remember { mutableStateOf<List<Long>>(emptyList()) }
    var scopeName by remember { mutableStateOf("") }
    // Stops the fetch effect from acting on the initial empty projectIds, which would otherwise
    // show "no tasks" before the scope is known.
    var scopeReady by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on retry alone, so the scope loads once on entry and again on each retry. Setting
    // scopeReady to false first makes the fetch effect restart and return early until the scope is
    // resolved.
    LaunchedEffect(retry) {
        scopeReady = false
        error = ""
        try {
            val ws = WorkspaceCache.get()
            val me = ws.profile
            if (me == null) {
                error = "当前账号未绑定客户档案（信用信息），无法确定任务范围"
                projectIds = emptyList()
            } else {
                // Uses the company when it is non-blank, otherwise the username.
                scopeName = me.company?.takeIf { it.isNotBlank() } ?: me.username
                // Duplicate project ids are dropped so each project is sent once.
                projectIds = ws.projects.map { it.id }.distinct()
            }
        } catch (e: Exception) {
            // On failure the scope is emptied, so the fetch effect clears the list without
            // clearing this error, and the ErrorBox is shown.
            error = e.message ?: "客户档案加载失败"
            projectIds = emptyList()
        }
        // Set in every branch, including failure, so the fetch effect always gets to run.
        scopeReady = true
    }

    LaunchedEffect(filter, input, projectIds, retry, scopeReady) {
        if (!scopeReady) return@LaunchedEffect
        // With no projects there is nothing to query. The count shows 0, and any scope error set
        // above stays visible.
        if (projectIds.isEmpty()) {
            tasks = emptyList()
            total = 0
            loading = false
            return@LaunchedEffect
        }
        // A whitespace-only query is trimmed to empty, so it skips the debounce and is sent as no
        // keyword.
        val key = input.trim()
        if (key.isNotEmpty()) delay(SEARCH_DEBOUNCE_MS)
        loading = true; error = ""
        try {
            // first() cannot miss, because filter only ever holds a label taken from TASK_FILTERS.
            // The "全部" group maps to null statuses.
            val statuses = TASK_FILTERS.first { it.first == filter }.second
            // Offset 0 replaces the whole list, so changing the filter or the query restarts
            // paging.
            val page = NortafenApi.fetchMyTasks(projectIds, statuses, key, 0, PAGE_SIZE)
            tasks = page.items; total = page.total
        } catch (e: Exception) {
            // When a key change cancels this run, the cancellation is rethrown instead of being
            // shown as an error.
            if (e is CancellationException) throw e
            error = e.message ?: "任务加载失败"
        } finally {
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        if (searching) {
            InlineSearchBar(
                query = input, onQueryChange = { input = it },
                onClose = { searching = false; input = "" },
                placeholder = "搜索任务名称或详情…",
            )
        } else {
            PageTopBar(title = "我的任务", onBack = onBack, onSearch = { searching = true })
        }

        // 状态筛选
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Space.md),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
        ) {
            for ((label, _) in TASK_FILTERS) {
                val selected = filter == label
                Text(
                    text = label,
                    fontSize = 12.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) Color.White else Brand.ink2,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) Brand.blue else Color.White)
                        .clickable { filter = label }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                )
            }
        }

        // 范围说明 + 计数
        Text(
            buildString {
                if (scopeName.isNotBlank()) append("范围：").append(scopeName).append(" · ")
                // While loading, the count is replaced by a loading hint.
                append(if (loading) "加载中…" else "共 $total 项")
            },
            modifier = Modifier.padding(start = Space.md, top = Space.sm, end = Space.md, bottom = 2.dp),
            color = Brand.ink3, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )

        Box(Modifier.fillMaxSize()) {
            when {
                // The order matters: during a refetch the previous tasks stay on screen, and the
                // spinner or error box appears only when the list is empty.
                loading && tasks.isEmpty() -> LoadingBox("加载任务…")
                error.isNotBlank() && tasks.isEmpty() -> ErrorBox(error) { retry++ }
                // The wording depends on whether a query or a status filter is active.
                tasks.isEmpty() -> EmptyBox(
                    if (input.isBlank() && filter == "全部") "还没有任务" else "没有匹配的任务",
                    desc = if (input.isBlank() && filter == "全部")
                        "在项目详情里点「+ 新建任务」创建后会出现在这里。"
                    else "换个关键词或状态试试。",
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize().diffuseBackground(),
                    verticalArrangement = Arrangement.spacedBy(Space.md),
                ) {
                    items(tasks.size) { i ->
                        val t = tasks[i]
                        TaskCard(task = t, onClick = { onOpenTask(t.id) })
                    }
                    // The footer appears only while fewer tasks are loaded than the server's
                    // total.
                    if (tasks.size < total) item {
                        // Before launching, it captures the current list, scope, query and
                        // statuses. For example, with 20 of 45 loaded it requests offset 20 and
                        // grows the list to 40. The next request then uses offset 40, and the
                        // footer disappears at 45.
                        LoadMoreFooter(
                            done = false,
                            loading = loadingMore,
                            onClick = {
                                loadingMore = true
                                val base = tasks
                                val baseIds = projectIds
                                val baseKey = input.trim()
                                val statuses = TASK_FILTERS.firstOrNull { it.first == filter }?.second
                                scope.launch {
                                    runCatching {
                                        NortafenApi.fetchMyTasks(baseIds, statuses, baseKey, base.size, PAGE_SIZE)
                                    }
                                        .onSuccess { if (tasks === base) { tasks = base + it.items; total = it.total } }
                                        .onFailure { e -> if (e is kotlinx.coroutines.CancellationException) throw e; error = e.message ?: "加载失败" }
                                    // Reached after both success and failure, so the footer's
                                    // spinner always stops.
                                    loadingMore = false
                                }
                            },
                        )
                    }
                    // Adds trailing space so the last card or the footer is not flush with the
                    // bottom edge.
                    item { Spacer(Modifier.height(Space.xxl)) }
                }
            }
        }
    }
}

/**
 * Shows one task. The name falls back to the task id, and a second line holds the project and
 * category. A due-date line appears only when a date exists.
 */
@Composable
internal fun TaskCard(task: NortafenApi.TaskItem, onClick: () -> Unit) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        CyCard(onClick = onClick) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        task.name.ifBlank { "任务 #${task.id}" },
                        modifier = Modifier.weight(1f),
                        color = Brand.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    // A blank status is labelled "待开始", but its colour comes from the raw status,
                    // so it gets the neutral ink3 colour instead of orange.
                    StatusBadge(task.status.ifBlank { "待开始" }, color = taskStatusColor(task.status))
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    listOfNotNull(task.projectName.takeIf { it.isNotBlank() }, task.category.takeIf { it.isNotBlank() })
                        .joinToString(" · ").ifBlank { "—" },
                    color = Brand.ink3, fontSize = 12.sp,
                )
                if (task.dueDate != null) {
                    Spacer(Modifier.height(4.dp))
                    // Completed tasks get a different label before the formatted due day.
                    Text(
                        "${if (task.done) "完成/截止" else "截止"} ${Dates.day(task.dueDate)}",
                        color = Brand.ink3, fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
}

/**
 * These groups mirror TASK_FILTERS. Any status outside them, including blank, gets the neutral
 * ink3 colour.
 */
private fun taskStatusColor(status: String): Color = when (status) {
    in setOf("已完成", "已确认", "已交付") -> Brand.green
    in setOf("进行中", "测试中") -> Brand.blue
    in setOf("新建", "待处理", "待开始") -> Brand.orange
    else -> Brand.ink3
}
