/*
 * Shows one solution's detail in a LazyColumn, loaded by a LaunchedEffect keyed on solutionId and
 * a retry counter. The loaded detail drives the body (loading, error with retry, or content), the
 * share action in the top bar, and the bottom 免费评估需求 bar. The share action and the bottom bar
 * appear only once a detail exists. Each section after the header is added only when its data is
 * present, and each becomes its own lazy item. The share state keeps a ShareSheet open until it is
 * dismissed.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.ShareLinks
import com.nortafen.app.data.SolutionCard
import com.nortafen.app.data.SolutionDetail
import com.nortafen.app.data.Solutions
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 解决方案详情：头部（分类 / 标题 / 简介 / 标签）、方案包含项、挑战 / 优势 / 价值 / 规格、架构、
 * 相关产品与案例；底部「免费评估需求」，右上角分享。
 */
@Composable
fun SolutionDetailScreen(
    solutionId: Long,
    onBack: () -> Unit,
    onOpenService: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,
    onPostDemand: () -> Unit,
) {
    // share holds the payload of the open share sheet; null means no sheet.
    var detail by remember { mutableStateOf<SolutionDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableStateOf(0) }
    var share by remember { mutableStateOf<SharePayload?>(null) }

    // A thrown error and a null result both end in the error box, and finally clears loading in
    // every case.
    LaunchedEffect(solutionId, retry) {
        loading = true; error = ""
        try {
            detail = Solutions.detail(solutionId)
            // A null result without an exception becomes a not-found message.
            if (detail == null) error = "该方案不存在或已下线"
        } catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { loading = false }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("解决方案", onBack) {
            // The share action exists only once detail is loaded. Tapping it builds the payload
            // from the id, name and intro.
            detail?.let { d ->
                Text(
                    "分享",
                    Modifier.clickable { share = SharePayloads.solution(d.id, d.name, d.intro) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Brand.blue,
                    fontSize = 13.sp,
                )
            }
        }
        // weight(1f) gives the list all the height left after the top bar and the bottom bar,
        // which keeps the button pinned below the list.
        Box(Modifier.weight(1f)) {
            val d = detail
            when {
                loading -> LoadingBox()
                // Falls back to a generic message when error is blank.
                error.isNotBlank() || d == null -> ErrorBox(error.ifBlank { "加载失败" }) { retry++ }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(Space.md),
                ) {
                    // SolutionDetailHeader(d) returns a value that is invoked with the item's
                    // LazyItemScope as this.
                    item { SolutionDetailHeader(d)(this) }
                    if (d.points.isNotEmpty()) {
                        // With points present, the list gets two items: SolutionDetailPoints(d)
                        // and a numbered card. Numbering starts at 1, so the first point renders
                        // as "1. …".
                        item { SolutionDetailPoints(d)(this) }
                        item {
                            Column(Modifier.padding(horizontal = Space.lg)) {
                                DetailSection {
                                    d.points.forEachIndexed { i, p ->
                                        Text("${i + 1}. $p", color = Brand.ink2, fontSize = 13.sp, lineHeight = 22.sp)
                                    }
                                }
                            }
                        }
                    }
                    // The four card groups keep this fixed order. Empty lists are dropped, and
                    // each remaining group becomes one item, so with only gains and specs, two
                    // sections show.
                    listOf("行业挑战" to d.pains, "方案优势" to d.gains, "客户价值" to d.values, "方案规格" to d.specs)
                        .filter { it.second.isNotEmpty() }
                        .forEach { (title, cards) -> item { CardsSection(title, cards) } }
                    // Shown when either an image or an intro exists. Each part is drawn only when
                    // present, and the spacer comes only with the intro.
                    if (d.archImage != null || d.archIntro.isNotBlank()) {
                        item {
                            Column(Modifier.padding(horizontal = Space.lg)) {
                                DetailSection("方案架构") {
                                    // Fit scaling inside the 200dp-high box keeps the whole
                                    // diagram visible.
                                    if (d.archImage != null) RemoteImage(
                                        d.archImage,
                                        Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(Radius.sm)),
                                        contentDescription = "方案架构",
                                        contentScale = ContentScale.Fit,
                                    )
                                    if (d.archIntro.isNotBlank()) {
                                        Spacer(Modifier.height(Space.sm))
                                        Text(d.archIntro, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
                                    }
                                }
                            }
                        }
                    }
                    // One heading, then one item per product. Tapping a product opens the service
                    // screen with its id.
                    if (d.products.isNotEmpty()) {
                        item { SectionHeading("相关产品") }
                        d.products.forEach { p ->
                            item { ContentCard(p.name, p.intro, p.cover, null, "查看服务 ›") { onOpenService(p.id) } }
                        }
                    }
                    if (d.cases.isNotEmpty()) {
                        item { SectionHeading("客户案例") }
                        // Cases open their web detail page, with the URL built by
                        // ShareLinks.caseDetail from the case id.
                        d.cases.forEach { c ->
                            item { ContentCard(c.name, c.intro, c.cover, null, "网页版详情 ›") { onOpenWeb(ShareLinks.caseDetail(c.id)) } }
                        }
                    }
                    // Each link line appears only when its URL is non-blank, and the section is
                    // skipped when both are blank.
                    if (d.docUrl.isNotBlank() || d.videoUrl.isNotBlank()) {
                        item {
                            Column(Modifier.padding(horizontal = Space.lg)) {
                                DetailSection("更多资料") {
                                    if (d.docUrl.isNotBlank()) LinkLine("开发文档 ›") { onOpenWeb(d.docUrl) }
                                    if (d.videoUrl.isNotBlank()) LinkLine("方案视频 ›") { onOpenWeb(d.videoUrl) }
                                }
                            }
                        }
                    }
                    // A trailing spacer item keeps the last section off the bottom bar.
                    item { Spacer(Modifier.height(Space.xl)) }
                }
            }
        }
        // Sits outside the weighted list box, so it stays put while the list scrolls.
        if (detail != null) {
            Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 10.dp)) {
                PrimaryButton("免费评估需求", onPostDemand, Modifier.fillMaxWidth())
            }
        }
    }
    // Composed after the column. onDismiss clears share, which removes the sheet.
    share?.let { ShareSheet(payload = it, onDismiss = { share = null }) }
}

/**
 * Indented by Space.lg + Space.xs, slightly further than the Space.lg padding of the section
 * cards.
 */
@Composable
private fun SectionHeading(title: String) {
    Text(
        title, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = Space.lg + Space.xs),
    )
}

/** 一组文案卡（挑战 / 优势 / 价值 / 规格）：标题加粗，说明在下。 */
@Composable
private fun CardsSection(title: String, cards: List<SolutionCard>) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        DetailSection(title) {
            // The spacer goes only between cards, never before the first. Blank titles or
            // descriptions are left out, so a card with both blank adds only spacing.
            cards.forEachIndexed { i, c ->
                if (i > 0) Spacer(Modifier.height(Space.md))
                if (c.title.isNotBlank()) Text(c.title, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (c.desc.isNotBlank()) Text(c.desc, color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
            }
        }
    }
}

@Composable
private fun LinkLine(text: String, onClick: () -> Unit) {
    // Full-width and clickable before the padding, so the whole row, padding included, is the tap
    // target.
    Text(
        text, color = Brand.blue, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 6.dp),
    )
}
