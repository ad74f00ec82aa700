/*
 * Shows the signed-in user's own demands as a paged list with a status filter, wrapped in
 * PortfolioPage together with a footer of static guidance cards. A first effect loads the
 * workspace through WorkspaceCache and sets wsLoaded when it finishes. A second effect, keyed on
 * wsLoaded, page, retry and statusCode, fetches one page of demands only when a profile exists,
 * then stores the rows, the totals and the per-status counts. Choosing a different filter chip, or
 * resetting from the empty-filter card, sets page back to 1, and each such change reruns the
 * fetch. The retry callback handed to PortfolioPage increments retry, which restarts both effects.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.nortafen.app.data.Demand
import com.nortafen.app.data.DemandStatus
import com.nortafen.app.data.Session
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.PageState
import com.nortafen.app.ui.components.PortfolioPage
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

/** 每页需求数，用于 total 换算页码。 */
private const val DEMAND_PAGE_SIZE = 6

/**
 * With no session it shows a login prompt and returns early, so none of the state below is created
 * for logged-out users. onOpenShare defaults to opening a fixed web page through openUrl.
 */
@Composable
fun DemandsScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenDemand: (Long) -> Unit,
    onPublish: () -> Unit = {},
    onOpenHelp: () -> Unit = {},
    onOpenMarket: () -> Unit = {},
    /** 默认打开分享码校验页。 */
    onOpenShare: () -> Unit = { openUrl("https://www.portal.example/shared-verify.html") },
) {
    if (!Session.isLoggedIn()) {
        NeedLoginScreen(
            "我的需求", "登录后可查看自己发布过的需求与处理进度。", onOpenLogin, onBack,
        )
        return
    }

    // 工作台：判断是否已建档。
    var workspace by remember { mutableStateOf<Workspace?>(null) }
    // Becomes true once the workspace attempt ends, whether it succeeded or failed; the list
    // effect returns early while it is false.
    var wsLoaded by remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<List<Demand>>(emptyList()) }
    // total and loading are also read by the top-bar header, which takes their holders.
    val totalState = remember { mutableStateOf(0) }
    var total by totalState
    var page by remember { mutableStateOf(1) }   // 1 基（与 total 换算）
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    var error by remember { mutableStateOf("") }
    // Used only as an effect key: incrementing it reruns both the workspace load and the list
    // fetch.
    var retry by remember { mutableStateOf(0) }
    // 客户状态筛选："" = 全部；换筛选后回到第 1 页。
    var statusCode by remember { mutableStateOf("") }
    // 随列表响应返回的各状态计数与全部总数。
    var statusCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Shown as the count on the "全部" chip, while total drives the page count.
    var allCount by remember { mutableStateOf(0) }

    // Passes retry > 0, so the first run sends false and every later retry sends true.
    // Cancellation is rethrown so a restarted or disposed effect stops instead of recording an
    // error. Any other failure keeps its message, or falls back to a fixed text when the message
    // is null.
    LaunchedEffect(retry) {
        wsLoaded = false
        loading = true; error = ""
        try {
            workspace = WorkspaceCache.get(retry > 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "网络异常"
        } finally {
            // Set even on failure so the list effect is released; with a null workspace that
            // effect then only clears loading.
            wsLoaded = true
        }
    }

    LaunchedEffect(wsLoaded, page, retry, statusCode) {
        if (!wsLoaded) return@LaunchedEffect
        // Without a profile there is nothing to list, so loading is cleared and no request is
        // made; the no-profile flag in PageState covers this case.
        if (workspace?.profile == null) {
            loading = false
            return@LaunchedEffect
        }
        loading = true; error = ""
        try {
            // Converts the 1-based page to a row offset. For example, page 3 gives (3 - 1) * 6 =
            // 12.
            val offset = (page - 1) * DEMAND_PAGE_SIZE
            // A blank filter code is sent as null when the "全部" chip is selected.
            val result = NortafenApi.fetchDemands(DEMAND_PAGE_SIZE, offset, statusCode.ifBlank { null })
            // All four fields are taken from one response, so the list, pager and chips match each
            // other; on failure the previous values stay.
            rows = result.rows
            total = result.total
            allCount = result.allCount
            statusCounts = result.statusCounts
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "网络异常"
        } finally {
            loading = false
        }
    }

    // Ceiling division with at least one page. Total 13 gives (13 + 5) / 6 = 3, total 6 gives 1,
    // and total 0 gives 1.
    val pageCount = if (total <= 0) 1 else ((total + DEMAND_PAGE_SIZE - 1) / DEMAND_PAGE_SIZE).toInt()
    val noProfile = workspace?.profile == null
    // The first flag is true only while loading with no rows, so a reload keeps the old rows on
    // screen. The third marks a finished, error-free load without a profile. The fourth marks an
    // empty account only when no filter is set; an empty filtered result is handled by
    // DemandFilterEmpty instead.
    val state = PageState(
        loading && rows.isEmpty(),
        error,
        !loading && error.isBlank() && noProfile,
        !noProfile && total == 0 && statusCode.isBlank(),
    )
    // 当前选中筛选名与是否处于筛选中
    val filterActive = statusCode.isNotBlank()
    // filterCodes holds (name, code) pairs; this takes the name whose code matches the current
    // filter, or an empty string when none matches.
    val filterName = DemandStatus.filterCodes.firstOrNull { it.second == statusCode }?.first ?: ""

    // 可点的状态 chip：「全部」恒显；各业务状态仅在该状态下数量>0 或当前已选中时显示。
    val chips = buildList {
        // "全部" is always first and carries the empty code.
        add("全部" to "")
        DemandStatus.filterCodes.forEach { (name, code) ->
            val count = statusCounts[code] ?: 0
            // A status with zero demands is hidden unless it is the current selection, so the
            // selected chip stays visible even when its count drops to zero. For example, with
            // counts only for status A and status B selected, the chips are 全部, then A and B in
            // filterCodes order.
            if (count > 0 || code == statusCode) add(name to code)
        }
    }

    // The header receives the state holders rather than their values, so it reads the current
    // total and loading; the result of DemandsScreenHeader(...) is invoked in place.
    PortfolioPage(
        "我的需求",
        state,
        "我的需求",
        "还没有发布过需求",
        "把要做的开发、设计、知产、营销需求发出来，平台帮你匹配服务商。",
        { retry++ },
        onOpenShare,
        "发布需求" to onPublish,
        onBack,
        trailing = { DemandsScreenHeader(onOpenMarket, onPublish, totalState, loadingState)() },
        footer = {
            LazyColumn(modifier = Modifier.diffuseBackground(), verticalArrangement = Arrangement.spacedBy(Space.md)) {
                // total is the count for the current filter, so this publish prompt appears after
                // any finished load that matched nothing, whether filtered or not.
                if (!loading && total == 0) {
                    item {
                        CyCard(modifier = Modifier.padding(horizontal = Space.lg, vertical = 6.dp)) {
                            Column(Modifier.padding(16.dp)) {
                                Text("发布需求，把看不见的客户变得可见", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(6.dp))
                                Text("平台不出售客户线索；新需求在 24 小时内完成匹配。", style = MaterialTheme.typography.bodySmall, color = Brand.ink2, lineHeight = 18.sp)
                                Spacer(Modifier.height(12.dp))
                                androidx.compose.material3.Button(onClick = onPublish, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Brand.ink)) {
                                    Text("马上发布", fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
                item {
                    CyCard(modifier = Modifier.padding(horizontal = Space.lg)) {
                        Column(Modifier.padding(16.dp)) {
                            Text("需求匹配流程", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "1. 需求进入平台审核（通常 24 小时内）\n2. 系统根据类目、预算和交付时间推荐服务商\n3. 服务商发出报价，你可以对比后确认\n4. 合作完成后对服务商评价，评价结果会影响下一次推荐排序",
                                style = MaterialTheme.typography.bodySmall,
                                color = Brand.ink2,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }
                item {
                    CyCard(modifier = Modifier.padding(horizontal = Space.lg)) {
                        Column(Modifier.padding(16.dp)) {
                            Text("写清需求，匹配更快", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "• 写清交付物和验收标准，避免后续扯皮\n• 预算给区间比“面议”更容易吸引响应\n• 期望交付时间尽量留出缓冲\n• 涉及个人信息或客户数据，先做脱敏再发送",
                                style = MaterialTheme.typography.bodySmall,
                                color = Brand.ink2,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }
                item { BacHelpCard(onOpenHelp) }
                item {
                    Text(
                        "需求会持续保留，可随时在「我的需求」查看进展和报价；过期会自动归档，不需要手动清理。",
                        style = MaterialTheme.typography.labelSmall,
                        color = Brand.ink2,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = Space.lg),
                    )
                }
                item { DisclaimerCard() }
            }
        },
    ) {
        // The filter bar sits above the LazyColumn, which takes the remaining height, so only the
        // list scrolls vertically.
        Column(modifier = Modifier.fillMaxSize()) {
            // 客户状态筛选 chip 行
            DemandFilterBar(
                chips = chips,
                selected = statusCode,
                allCount = allCount,
                statusCounts = statusCounts,
                onSelect = {
                    if (it != statusCode) {   // 切换筛选：回到第 1 页
                        // A tap on the chip that is already selected is ignored, so the user stays
                        // on the current page.
                        statusCode = it
                        page = 1
                    }
                },
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize().diffuseBackground(),
                verticalArrangement = Arrangement.spacedBy(Space.md),
            ) {
                // 当前筛选下无需求：给筛空态。
                if (filterActive && rows.isEmpty() && !loading) {
                    // Shown only when a filter is active, loading has finished and no rows came
                    // back; its action clears the filter and returns to page 1.
                    item { DemandFilterEmpty(filterName) { statusCode = ""; page = 1 } }
                }
                items(rows.size) { index ->
                    val d = rows[index]
                    // Each card opens its demand by id.
                    DemandCard(d) { onOpenDemand(d.id) }
                }
                // The pager is drawn only when there is more than one page.
                if (pageCount > 1) {
                    // 分页：上一页 | 页码 | 下一页
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Disabled and dimmed on page 1. Decrementing page changes an effect
                            // key, which triggers a new fetch.
                            Text(
                                "上一页",
                                color = if (page > 1) Brand.blue else Brand.ink3,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.clickable(enabled = page > 1) { page-- }.padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                            Text("$page / $pageCount", color = Brand.ink2, style = MaterialTheme.typography.labelMedium)
                            // Disabled and dimmed once page reaches pageCount.
                            Text(
                                "下一页",
                                color = if (page < pageCount) Brand.blue else Brand.ink3,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.clickable(enabled = page < pageCount) { page++ }.padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
                // 底部留白
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/**
 * Card for one demand: a status badge, an optional tag badge and the id on top, then the title cut
 * to two lines, a meta line, the next-step hint, an optional stale warning and a details link. The
 * whole card is clickable.
 */
@Composable
internal fun DemandCard(d: Demand, onClick: () -> Unit) {
    CyCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                StatusBadge(DemandStatus.label(d.status), DemandStatus.color(d.status))
                // The tag badge is added only for a non-blank tag.
                d.tag.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.width(6.dp))
                    StatusBadge(it, Brand.blue)
                }
                // The weighted spacer pushes the id to the right edge.
                Spacer(Modifier.weight(1f))
                Text("#${d.id}", fontSize = 11.sp, color = Brand.ink3)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                d.displayTitle,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            // Budget appears only when it is non-blank, and the expected date only when it is set;
            // the publish date is always last. With a blank budget and no expected date, only the
            // publish part remains.
            val parts = buildList {
                if (d.budget.isNotBlank()) add("预算 ${d.budget}")
                d.expectDate?.let { add("期望 ${Dates.day(it)} 前") }
                add("${Dates.day(d.createdAt)} 发布")
            }
            // The parts are joined with a full-width space.
            Text(
                parts.joinToString("　"),
                fontSize = 12.sp,
                color = Brand.ink2,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "下一步：${DemandStatus.next(d.status)}",
                fontSize = 11.5.sp,
                color = Brand.ink2,
                lineHeight = 17.sp,
            )
            // staleDays returns null when no warning applies, and then nothing is drawn.
            DemandStatus.staleDays(d.status, d.createdAt)?.let { stale ->
                Spacer(Modifier.height(3.dp))
                Text(
                    "已公开 $stale 天仍无报价，可联系顾问加快匹配",
                    fontSize = 11.5.sp,
                    color = Color(0xFF8A5A00),
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text("看详情 →", color = Brand.blue, fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * 客户状态筛选 chip 行。横向滚动，点 chip 切筛选态。
 * 选中 chip 蓝底白字，未选白底灰字，数量>0 时附在名称后。
 */
@Composable
private fun DemandFilterBar(
    chips: List<Pair<String, String>>,
    selected: String,
    allCount: Int,
    statusCounts: Map<String, Int>,
    onSelect: (String) -> Unit,
) {
    // The remembered scroll state keeps the chip row's position when counts refresh and the row
    // recomposes.
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        for ((name, code) in chips) {
            // The empty code marks the "全部" chip, which shows allCount; every other chip reads its
            // status count, with a default of 0.
            val count = if (code.isEmpty()) allCount else (statusCounts[code] ?: 0)
            // A zero count is left out. For example, allCount 5 gives "全部 5", while a count of 0
            // gives just the name.
            val text = if (count > 0) "$name $count" else name
            // Selection is matched by code, so the "全部" chip is active when selected is empty.
            val active = code == selected
            Text(
                text,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) Brand.blue else Color.White)
                    .clickable { onSelect(code) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                fontSize = 12.5.sp,
                color = if (active) Color.White else Brand.ink2,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}

/** 求助卡：不会写、拿不准预算时的入口。 */
@Composable
private fun BacHelpCard(onOpenHelp: () -> Unit) {
    // Tapping anywhere on the card opens help.
    CyCard(modifier = Modifier.padding(horizontal = Space.lg), onClick = onOpenHelp) {
        Column(Modifier.padding(16.dp)) {
            Text("需要帮忙梳理需求？", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "不确定怎么写、预算给多少、该找哪类服务商，平台顾问可以免费帮你把需求理清楚再发布。",
                style = MaterialTheme.typography.bodySmall,
                color = Brand.ink2,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text("查看帮助 →", color = Brand.blue, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** 底部免责说明。 */
@Composable
private fun DisclaimerCard() {
    CyCard(modifier = Modifier.padding(horizontal = Space.lg)) {
        Column(Modifier.padding(16.dp)) {
            Text("免责说明", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "需求信息由发布方提供，平台只做信息撮合与初步核实；报价、交付与验收以双方签订的合同为准。",
                style = MaterialTheme.typography.bodySmall,
                color = Brand.ink2,
                lineHeight = 18.sp,
            )
        }
    }
}

/** 当前状态筛选下无需求的空结果态。 */
@Composable
internal fun DemandFilterEmpty(statusName: String, onReset: () -> Unit) {
    CyCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.padding(18.dp)) {
            // Falls back to generic wording when no status name matched the current code.
            Text(
                if (statusName.isNotBlank()) "「$statusName」下没有需求" else "该状态下没有需求",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "换个状态看看，或者查看全部需求。",
                fontSize = 12.5.sp,
                color = Brand.ink2,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "查看全部需求",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .clickable { onReset() }
                    .padding(vertical = 4.dp),
                fontSize = 12.5.sp,
                color = Brand.blue,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
