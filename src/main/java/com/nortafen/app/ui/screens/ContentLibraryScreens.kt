/*
 * Provides two content library screens: a paged list of customer cases and an industry solution
 * list filtered by category. CasesScreen loads the first page when `retry` changes. Each tap on
 * the footer then appends another page, using the current row count as the offset, and a page
 * shorter than LIB_PAGE marks the list as done. SolutionsScreen fetches the whole list once per
 * `retry` and filters it locally by the selected chip. Both screens show loading, then error with
 * retry, then empty, then the list, in that priority. ContentCard lays out one card with a cover,
 * text, an optional tag and an optional share action.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * Page size for case fetches, and also the end-of-list test: a fetch that returns fewer than 12
 * rows means no further pages exist.
 */
private const val LIB_PAGE = 12

/** 客户案例列表 —— 卡片 + 加载更多 */
@Composable
fun CasesScreen(onBack: () -> Unit, onOpenWeb: (String) -> Unit) {
    // The state holder is kept, not just the delegate, so it can be handed to CasesItem together
    // with a row index.
    val rowsState = remember { mutableStateOf<List<CaseHit>>(emptyList()) }
    var rows by rowsState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var done by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    var loadingMore by remember { mutableStateOf(false) }
    // Also passed to each item; a non-null value shows the ShareSheet, and the sheet's dismiss
    // callback sets it back to null.
    val sharePayloadState = remember { mutableStateOf<SharePayload?>(null) }
    var sharePayload by sharePayloadState

    // Runs on first composition and again whenever ErrorBox increments `retry`. It clears `rows`
    // and `done` first, so a retry always restarts from offset 0.
    LaunchedEffect(retry) {
        loading = true; error = ""; done = false; rows = emptyList()
        try {
            val list = NortafenApi.fetchCaseList(LIB_PAGE, 0)
            // For example, 12 rows back leaves `done` false so the footer can ask for more, while
            // 5 rows sets `done` to true.
            rows = list; done = list.size < LIB_PAGE
        } catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { loading = false }
    }
    // Keyed on `loadingMore`, so this effect restarts both when the footer sets it true and when
    // `finally` resets it to false. The early return ignores the false case.
    LaunchedEffect(loadingMore) {
        if (!loadingMore) return@LaunchedEffect
        try {
            // The offset is the number of rows already held, so after two full pages the next
            // request starts at 24.
            val list = NortafenApi.fetchCaseList(LIB_PAGE, rows.size)
            // On failure, `rows` and `done` stay unchanged and only `loadingMore` is reset, so the
            // footer can be tapped again.
            rows = rows + list; done = list.size < LIB_PAGE
        } catch (e: Exception) { /* 保持已有数据 */ }
        finally { loadingMore = false }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("客户案例", onBack)
        // Composed only while a payload is set.
        sharePayload?.let { payload -> ShareSheet(payload) { sharePayload = null } }
        Box(Modifier.fillMaxSize()) {
            // The order of these branches matters: loading hides everything else, and an error
            // outranks an empty list. Load-more failures never set `error`, so they never replace
            // the list.
            when {
                loading -> LoadingBox()
                error.isNotBlank() -> ErrorBox(error) { retry++ }
                rows.isEmpty() -> Column(Modifier.padding(Space.xl)) {
                    Text("暂无案例", color = Brand.ink3, fontSize = 13.sp)
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(Space.md)
                ) {
                    // Each item receives the shared state holder and its index rather than a
                    // copied row.
                    items(rows.size) { i -> CasesItem(rowsState, i, sharePayloadState, onOpenWeb) }
                    // Setting `loadingMore` here is what triggers the second LaunchedEffect above.
                    item { LoadMoreFooter(done, loadingMore) { loadingMore = true } }
                    item { ListFooter() }
                }
            }
        }
    }
}

/** 行业方案列表 —— 分类 chip + 卡片,点击进原生详情页 */
@Composable
fun SolutionsScreen(onBack: () -> Unit, onOpenWeb: (String) -> Unit, onOpenSolution: (Long) -> Unit) {
    var rows by remember { mutableStateOf<List<SolutionHit>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableStateOf(0) }
    val selectedState = remember { mutableStateOf("全部") }
    var selected by selectedState

    // There is no paging here. `rows` is not cleared before the fetch, so after a failed retry the
    // old rows remain but are hidden behind the error branch.
    LaunchedEffect(retry) {
        loading = true; error = ""
        try { rows = NortafenApi.fetchSolutionList() }
        catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { loading = false }
    }
    // Recomputed on every recomposition. "全部" is always first, null or blank categories are
    // dropped, and duplicates collapse in first-seen order; e.g. [A, null, B, A] gives [全部, A, B].
    val categories = listOf("全部") + rows.mapNotNull { it.category }.filter { it.isNotBlank() }.distinct()
    // If a reload removes the selected category, `filtered` becomes empty and the empty message
    // shows while that chip stays selected.
    val filtered = if (selected == "全部") rows else rows.filter { it.category == selected }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("行业方案", onBack)
        // The chip row is hidden when no row has a usable category, because only "全部" would
        // remain.
        if (categories.size > 1) {
            LazyRow(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = Space.lg, vertical = Space.sm),
                horizontalArrangement = Arrangement.spacedBy(Space.sm)
            ) {
                items(categories.size) { i ->
                    SolutionsIndustryChip(categories[i], selectedState)
                }
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                loading -> LoadingBox()
                error.isNotBlank() -> ErrorBox(error) { retry++ }
                filtered.isEmpty() -> Column(Modifier.padding(Space.xl)) {
                    Text("暂无方案", color = Brand.ink3, fontSize = 13.sp)
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(Space.md)
                ) {
                    // Indices refer to `filtered`, so the list passed to the item must be the same
                    // one counted here.
                    items(filtered.size) { i -> SolutionsItem(filtered, i, onOpenSolution) }
                    item { SolutionListFooter() }
                }
            }
        }
    }
}

/** 通用内容卡片:封面 + 标题 + 摘要 + 标签 + 附加信息 */
@Composable
internal fun ContentCard(
    title: String,
    desc: String,
    cover: String?,
    tag: String?,
    extra: String,
    onShare: (() -> Unit)? = null,
    onOpenWeb: () -> Unit,
) {
    // The outer padding gives each card horizontal margins and a 5dp vertical gap on top of the
    // list's own spacing.
    Box(Modifier.padding(horizontal = Space.lg, vertical = 5.dp)) {
        CyCard(Modifier.fillMaxWidth(), onClick = onOpenWeb) {
            Row(Modifier.padding(Space.md), verticalAlignment = Alignment.Top) {
                RemoteImage(
                    cover,
                    Modifier.width(96.dp).height(76.dp).clip(RoundedCornerShape(Radius.sm)),
                    contentDescription = title,
                )
                Spacer(Modifier.width(Space.md))
                // The weight lets the text column take all width left after the fixed 96dp cover
                // and the spacer.
                Column(Modifier.weight(1f)) {
                    Text(
                        title, style = Type.cardTitle, color = Brand.ink,
                        maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    // Without a description, its spacer is skipped too, so the title sits directly
                    // above the tag row.
                    if (desc.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            desc, style = Type.cardDesc, color = Brand.ink2,
                            maxLines = 2, overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null or blank tag draws neither the pill nor its trailing spacer.
                        if (!tag.isNullOrBlank()) {
                            PillTag(tag, Brand.blue, Brand.blueLight)
                            Spacer(Modifier.width(Space.sm))
                        }
                        // This flexible spacer pushes the share link and the `extra` text to the
                        // right edge.
                        Spacer(Modifier.weight(1f))
                        // The share link has its own clickable, separate from the card's onClick,
                        // so a tap on it triggers `onShare` rather than `onOpenWeb`.
                        if (onShare != null) {
                            Text(
                                "分享", fontSize = 11.sp, color = Brand.blue,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .clickable { onShare() }
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                            Spacer(Modifier.width(Space.xs))
                        }
                        Text(extra, fontSize = 11.sp, color = Brand.ink3)
                    }
                }
            }
        }
    }
}

// 列表末尾留白，免得最后一张卡片贴着屏幕底边
@Composable
private fun ListFooter() {
    Spacer(Modifier.height(Space.xl))
}

/**
 * Solution lists reuse the same bottom gap through this wrapper.
 */
@Composable
private fun SolutionListFooter() = ListFooter()
