/*
 * Shows one demand's details by id. The remembered state holds the loaded detail, the owner-only
 * solution HTML, a loading flag, an error text and a retry counter. A keyed LaunchedEffect fills
 * that state, and the body picks one of three views from it: loading, error or content. Inside the
 * content, d.mine switches between the owner's progress and solution sections and the visitor's
 * quote section. The top-bar share action hands two state holders to shareDemand in a coroutine,
 * and the sheet stays on screen while its payload is non-null. DemandFlowBar and RelatedDemandRow
 * render the progress strip and each related item.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Demand
import com.nortafen.app.data.DemandDetail
import com.nortafen.app.data.DemandStatus
import com.nortafen.app.data.RichHtml
import com.nortafen.app.platform.HtmlContent
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.launch

@Composable
fun DemandDetailScreen(
    demandId: Long,
    onBack: () -> Unit,
    onOpenSolution: (Long) -> Unit,
) {
    // Stays null until a fetch returns. It also stays null when the API returns null, and the
    // render branch treats that as a failure.
    var detail by remember { mutableStateOf<DemandDetail?>(null) }
    // Only set for the owner, and reset to null at the start of every load so an earlier solution
    // never shows under a new load.
    var solutionHtml by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows LoadingBox instead of falling into the error branch
    // while detail is still null.
    var loading by remember { mutableStateOf(true) }
    // An empty or blank value means no error; the render branch checks it with isNotBlank.
    var error by remember { mutableStateOf("") }
    // Retry counter. It is part of the LaunchedEffect key, so bumping it from the error box reruns
    // the whole load.
    var tick by remember { mutableStateOf(0) }

    // 分享状态
    // The holders themselves go to shareDemand, which fills the payload and clears the flag.
    val shareState = remember { mutableStateOf<SharePayload?>(null) }
    // A delegated view of shareState. Writing null here when the sheet is dismissed clears the
    // same holder that shareDemand writes to.
    var shareData by shareState
    val scope = rememberCoroutineScope()
    val shareLoadingState = remember { mutableStateOf(false) }
    // A delegated view of the holder passed to shareDemand, so the click handler and shareDemand
    // see the same flag.
    var shareLoading by shareLoadingState

    // Any change to demandId or tick cancels the running load and starts a fresh one.
    LaunchedEffect(demandId, tick) {
        // Clearing the old error and solution first means a retry shows the loading box rather
        // than the previous failure.
        loading = true; error = ""; solutionHtml = null
        try {
            val d = NortafenApi.fetchDemandDetail(demandId)
            detail = d
            // The solution is requested only after the detail confirms ownership, and a null
            // detail skips that second request. If the solution request throws, the catch sets
            // error and the whole screen shows ErrorBox, even though detail was already set.
            if (d == null) error = "没有找到该需求（可能已删除或权限不足）"
            else if (d.mine) solutionHtml = NortafenApi.fetchDemandSolution(demandId)
        } catch (e: Exception) {
            // Falls back to a generic network message when the exception carries no message.
            error = e.message ?: "网络异常"
        } finally {
            // Runs on success, on a null result and on an exception alike, so the screen always
            // leaves the loading state.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        // The share action exists only once detail is non-null, because shareDemand needs the
        // loaded demand.
        CyTopBar(
            "需求详情",
            onBack,
            actions = {
                detail?.let { d ->
                    Text(
                        "分享",
                        color = Brand.blue,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clickable {
                                // The flag blocks repeated taps while a payload is loading. It is
                                // cleared only by shareDemand once the payload is set.
                                if (shareLoading) return@clickable
                                shareLoading = true
                                // Captures the detail present at tap time; the coroutine runs in
                                // the screen's composition scope.
                                scope.launch { shareDemand(d, shareState, shareLoadingState) }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            },
        )
        // The sheet is composed while a payload is set, and its dismiss callback clears the
        // payload.
        shareData?.let { ShareSheet(it) { shareData = null } }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Copied into a local val because a delegated local var cannot be smart-cast, and the
            // else branch needs a non-null value.
            val d = detail
            // Order matters: during a reload, detail still holds the old value, but loading is
            // checked first, so the stale content is hidden.
            when {
                loading -> LoadingBox()
                // A null detail with a blank error falls back to a generic failure text; the retry
                // lambda bumps tick.
                error.isNotBlank() || d == null -> ErrorBox(error.ifBlank { "加载失败" }, { tick++ })
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                ) {
                    // ── 纲领卡：状态胶囊 + 标签 + 我的标 ──
                    DetailSection {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusBadge(DemandStatus.label(d.status), DemandStatus.color(d.status))
                            if (d.tag.isNotBlank()) {
                                Spacer(Modifier.width(6.dp))
                                StatusBadge(d.tag, Brand.blue)
                            }
                            if (d.mine) {
                                Spacer(Modifier.width(6.dp))
                                StatusBadge("我发布的", Brand.green)
                            }
                            // The weighted spacer pushes the id to the right edge of the row.
                            Spacer(Modifier.weight(1f))
                            Text("#${d.id}", color = Brand.ink3, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            d.displayTitle,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Dates.dayTime can return blank, which shows as a dash.
                        val published = Dates.dayTime(d.createdAt).ifBlank { "—" }
                        Text("$published 发布", color = Brand.ink3, fontSize = 11.5.sp)
                    }

                    // ── 办理进度 ──
                    DetailSection("办理进度") {
                        DemandFlowBar(d.status)
                        Spacer(Modifier.height(12.dp))
                        // The owner sees the next step, an owner note and a possible stale
                        // warning; everyone else sees only the visitor note.
                        if (d.mine) {
                            Text(
                                "下一步：${DemandStatus.next(d.status)}",
                                color = Brand.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 19.sp,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                DemandStatus.ownerNote(d.status),
                                color = Brand.ink2,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                            // A nullable result; the warning and its day count appear only when it
                            // is non-null.
                            val stale = DemandStatus.staleDays(d.status, d.createdAt)
                            if (stale != null) {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    "已公开 $stale 天仍无报价，可联系顾问加快匹配",
                                    color = Color(0xFF8A5A00),
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp,
                                )
                            }
                        } else {
                            Text(
                                "需求方进度",
                                color = Brand.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                DemandStatus.visitorNote(d.status),
                                color = Brand.ink2,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }

                    // ── 需求信息：元数据行 ──
                    DetailSection("需求信息") {
                        DetailRow("预算", d.budget.ifBlank { "—" })
                        DetailRow("期望上线", Dates.day(d.expectDate).ifBlank { "—" })
                        DetailRow("发布时间", Dates.dayTime(d.createdAt).ifBlank { "—" })
                        // The source row appears only when the value is present and non-blank,
                        // while the other rows always show, using a dash when blank.
                        d.sourceTag?.takeIf { it.isNotBlank() }?.let { DetailRow("来源", it) }
                        DetailRow(
                            "市场展示",
                            when (d.marketVisible) {
                                true -> "已公开展示"
                                false -> "未公开展示"
                                null -> "按状态自动判定"
                            },
                        )
                    }

                    // ── 需求说明（需求方描述可能是 HTML，走共享渲染器）──
                    if (d.desc.isNotBlank()) {
                        DetailSection("需求说明") {
                            // Treats the text as HTML when a '<' followed by a letter is later
                            // followed by any '>'. For example, "a<b>c" matches, but "1 < 2" does
                            // not, because a space follows the '<'.
                            if (Regex("<[a-z][\\s\\S]*>", RegexOption.IGNORE_CASE).containsMatchIn(d.desc)) {
                                HtmlContent(d.desc, Modifier.fillMaxWidth())
                            } else {
                                Text(
                                    d.desc,
                                    color = Brand.ink,
                                    fontSize = 13.5.sp,
                                    lineHeight = 21.sp,
                                )
                            }
                        }
                    }

                    // ── AI 生成方案（仅自己可见）──
                    val sol = solutionHtml
                    // Only the owner's load sets this value, so the section is owner-only; a blank
                    // string hides it as well.
                    if (!sol.isNullOrBlank()) {
                        // The chapter clause is added only when this count is positive.
                        val headCount = RichHtml.headCount(sol)
                        val meta = buildString {
                            append("平台已为本需求生成方案，正文约 ")
                            // Passes the character length of the raw HTML string, tags included.
                            append(RichHtml.wan(sol.length))
                            append(" 千字")
                            if (headCount > 0) append("、含 $headCount 个章节标题")
                            append("。")
                        }
                        DetailSection("AI 解决方案", trailing = "仅你与平台可见") {
                            Text(meta, color = Brand.ink, fontSize = 13.sp, lineHeight = 20.sp)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "点下方按钮，按方案原始版式只读查看（不影响 App 其它页面样式）。",
                                color = Brand.ink2, fontSize = 12.sp, lineHeight = 18.sp,
                            )
                            Spacer(Modifier.height(12.dp))
                            PrimaryButton(
                                "展开查看完整方案",
                                onClick = { onOpenSolution(d.id) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }

                    // ── 需求附件 ──
                    d.imageUrl?.takeIf { it.isNotBlank() }?.let { img ->
                        DetailSection("需求附件") {
                            // A fixed 4:3 box with Fit scaling, so the whole image is visible and
                            // may leave empty margins.
                            RemoteImage(
                                url = img,
                                contentDescription = "附件加载失败",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(4f / 3f)
                                    .clip(RoundedCornerShape(10.dp)),
                            )
                        }
                    }

                    // ── 相关需求 ──
                    if (d.related.isNotEmpty()) {
                        DetailSection("相关需求", trailing = "同类标签") {
                            d.related.forEachIndexed { i, r ->
                                RelatedDemandRow(r)
                                // Adds a gap between items only, so none is added after the last
                                // one.
                                if (i != d.related.lastIndex) Spacer(Modifier.height(10.dp))
                            }
                        }
                    }

                    // ── 他人需求：报价入口 ──
                    if (!d.mine) {
                        // The title and the note below both depend on whether the status is open.
                        DetailSection(if (DemandStatus.isOpen(d.status)) "我要接单 / 报价" else "找类似机会") {
                            val offerNote = if (DemandStatus.isOpen(d.status)) {
                                "这条需求正在接收服务商报价。App 内暂未开放「在线报价」入口，先联系平台顾问登记你的服务能力与报价，顾问复核后会推给需求方。"
                            } else {
                                "这条需求当前不接受新的报价。可以联系平台顾问登记你的服务能力，有同类需求时优先对接。"
                            }
                            Text(offerNote, color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
                            Spacer(Modifier.height(12.dp))
                            PrimaryButton(
                                "联系平台顾问 · 020-55501234",
                                onClick = { openUrl("tel:02055501234") },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }

                    // 推进提示：需求修改/联系顾问
                    NoticeCard(
                        title = if (d.mine) "需要调整？" else "需要对接？",
                        text = if (d.mine)
                            "改动需求内容、补充资料或催进度，直接在服务群说，或致电 020-55501234。"
                        else
                            "对需求内容有疑问、想确认交付范围，直接联系平台顾问（020-55501234）。",
                        accent = Brand.blue,
                    )
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}

/** 办理进度条。 */
@Composable
private fun DemandFlowBar(status: String) {
    // A negative index means the status is not on the linear flow. In that case a single grey pill
    // is drawn and the function returns early.
    val cur = DemandStatus.flowIndex(status)
    if (cur < 0) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF5F7FB)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(Brand.ink3))
            Spacer(Modifier.width(8.dp))
            Text(
                DemandStatus.label(status) + " · " +
                    (if (DemandStatus.stage(status) == "退出") "该需求已退出公开流程" else "状态待平台确认"),
                color = Brand.ink2, fontSize = 12.5.sp,
            )
        }
        return
    }
    // The line runs from the centre of the first cell to the centre of the last. For example, a
    // width of 300px with 5 titles gives 60px cells and a line from 30 to 270px. drawBehind keeps
    // the dots painted over the line.
    Row(
        Modifier.fillMaxWidth().drawBehind {
            // 用中心线把线段串起来
            val n = DemandStatus.flowTitles.size
            val cellW = size.width / n
            val half = cellW / 2f
            // 6dp is half of the 12dp current dot, so the line passes through that dot's centre.
            val y = 6.dp.toPx()
            drawLine(
                Brand.line,
                Offset(half, y), Offset(size.width - half, y),
                strokeWidth = 2.dp.toPx(),
            )
        },
        verticalAlignment = Alignment.Top,
    ) {
        DemandStatus.flowTitles.forEachIndexed { i, t ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The current step is a larger blue dot with a white core, earlier steps are blue,
                // and later steps are grey.
                Box(
                    Modifier
                        .size(if (i == cur) 12.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (i <= cur) Brand.blue else Brand.line),
                    contentAlignment = Alignment.Center,
                ) {
                    if (i == cur) Box(Modifier.size(5.dp).clip(CircleShape).background(Color.White))
                }
                Spacer(Modifier.height(5.dp))
                Text(
                    t,
                    fontSize = 9.5.sp,
                    fontWeight = if (i == cur) FontWeight.SemiBold else FontWeight.Normal,
                    color = when {
                        // Label colours follow the same split: done, current and upcoming.
                        i < cur -> Brand.ink2
                        i == cur -> Brand.blue
                        else -> Brand.ink3
                    },
                )
            }
        }
    }
}

/** 相关需求行。 */
@Composable
private fun RelatedDemandRow(r: Demand) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(DemandStatus.label(r.status), DemandStatus.color(r.status))
            Spacer(Modifier.weight(1f))
            Text("#${r.id}", color = Brand.ink3, fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        Text(r.displayTitle, color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
        val meta = buildList {
            if (r.budget.isNotBlank()) add("预算 ${r.budget}")
            r.expectDate?.let { add("期望 ${Dates.day(it)} 前") }
            add("${Dates.day(r.createdAt)} 发布")
        }.joinToString("　")
        Text(meta, color = Brand.ink3, fontSize = 11.5.sp)
    }
}
