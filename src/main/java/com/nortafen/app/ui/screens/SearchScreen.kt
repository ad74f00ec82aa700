/*
 * Renders a search page whose text field drives a debounced remote search and shows the results as
 * three category sections under a tab bar. Each edit of the input restarts an effect keyed on it,
 * which waits, calls searchAll and writes hits, the last successful term, loading and error into
 * remembered state. The layout reads that state to pick between idle keywords, loading, error,
 * empty and result views. Picking a hot keyword or retrying from the error box only writes the
 * input, which re-runs the effect. Products open by id through onOpenService, solutions through
 * onOpenSolution, and cases through a web address built from WEB_BASE.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.components.ServiceListItem
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * The delay runs inside the effect keyed on input, so any keystroke within 520 ms cancels the
 * pending wait and only the last value is fetched.
 */
private const val DEBOUNCE_MS = 520L
/**
 * Concatenated directly with "case.html", so it must keep its trailing slash.
 */
internal const val WEB_BASE = "https://www.webportal.example/"

/**
 * 搜索页：
 *   输入即搜（防抖 520ms）；
 *   三类同列：服务 / 解决方案 / 客户案例；客户案例进网页版详情。
 */
@Composable
fun SearchScreen(
    initialQuery: String = "",
    onBack: () -> Unit,
    onOpenService: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,                 // 客户案例进网页版详情
    onOpenSolution: (Long) -> Unit = {},
) {
    // initialQuery 预填输入框。
    var input by remember { mutableStateOf(initialQuery) }
    // Replaced only by a successful search or reset by blank input; a failed search keeps the
    // previous hits.
    var hits by remember { mutableStateOf(NortafenApi.SearchHits()) }
    var loading by remember { mutableStateOf(false) }
    // Empty means no error; a non-blank value takes priority over the results view.
    var error by remember { mutableStateOf("") }
    // 已成功拿到结果的词；与当前输入相同则不再拉取。
    var searched by remember { mutableStateOf("") }
    // Not reset when the query changes, so the chosen category carries over to the next search.
    var tab by remember { mutableStateOf("all") }   // all / p / s / c

    // Keyed on the raw input, so typing a trailing space also restarts it even though the trimmed
    // term is unchanged.
    LaunchedEffect(input) {
        val q = input.trim()
        // Clearing searched here makes the next non-blank term fetch again, even if it equals the
        // one searched before.
        if (q.isBlank()) { hits = NortafenApi.SearchHits(); searched = ""; error = ""; return@LaunchedEffect }
        // Covers edits that only add or remove surrounding spaces, e.g. "商标" to "商标 ", which must
        // not refetch.
        if (q == searched) { error = ""; return@LaunchedEffect }
        delay(DEBOUNCE_MS)                                    // 防抖
        // Set only after the debounce, so a cancelled wait never flips the loading flag.
        loading = true; error = ""
        // Rethrowing cancellation keeps a restart from being shown as an error; finally still
        // clears loading, and the next run sets it again after its own delay.
        try { hits = NortafenApi.searchAll(q); searched = q }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "搜索失败，请稍后重试" }
        finally { loading = false }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        // 进搜索页即见输入框，进入即拿焦点。
        com.nortafen.app.ui.components.InlineSearchBar(
            query = input,
            onQueryChange = { input = it },
            onClose = onBack,
            placeholder = "搜服务 / 方案 / 案例，如：商标、官网、代账",
            autoFocus = true,
        )
        // Recomputed from input on every recomposition, so it can differ from searched while a new
        // term is still waiting out the debounce.
        val trimmed = input.trim()
        // 空输入 → 热门关键词
        if (trimmed.isBlank()) {
            IdleHints(onPick = { input = it })
            // Leaves the column early, so the tab bar and results are hidden until some text is
            // entered.
            return@Column
        }
        // 类目切换条（含总数）
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = Space.lg, vertical = Space.sm),
            horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
            TabChip("全部", hits.total, tab == "all") { tab = "all" }
            TabChip("服务", hits.products.size, tab == "p") { tab = "p" }
            TabChip("方案", hits.solutions.size, tab == "s") { tab = "s" }
            TabChip("案例", hits.cases.size, tab == "c") { tab = "c" }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // The full loading box appears only before the first success; later searches keep
                // the old results on screen while loading.
                loading && searched.isBlank() -> LoadingBox()
                // Retry clears searched and toggles a trailing space, e.g. "商标" becomes "商标 " and
                // back, so the effect key changes while the trimmed term stays the same and the
                // fetch runs again.
                error.isNotBlank() -> ErrorBox(error) { searched = ""; input = if (input == trimmed) trimmed + " " else trimmed }
                // Shows the current trimmed text, which may already differ from the term the empty
                // result belongs to.
                searched.isNotBlank() && hits.total == 0 -> EmptyHint(trimmed)
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = Space.xxl)) {
                    // Each section appears when the tab is "all" or its own letter and it has at
                    // least one hit.
                    if ((tab == "all" || tab == "p") && hits.products.isNotEmpty()) {
                        SectionTitle("服务 · ${hits.products.size}", modifier = Modifier.padding(horizontal = Space.lg, vertical = Space.sm))
                        hits.products.forEachIndexed { i, p ->
                            ServiceListItem(p, { onOpenService(p.id) },
                                isFirst = i == 0, isLast = i == hits.products.lastIndex)
                        }
                    }
                    if ((tab == "all" || tab == "s") && hits.solutions.isNotEmpty()) {
                        SectionTitle("解决方案 · ${hits.solutions.size}", modifier = Modifier.padding(horizontal = Space.lg, vertical = Space.sm))
                        hits.solutions.forEach {                              // 列表卡 → 方案详情页
                            WebHitCard(it.name, it.intro, it.tags, it.category, it.cover) { onOpenSolution(it.id) }
                        }
                    }
                    if ((tab == "all" || tab == "c") && hits.cases.isNotEmpty()) {
                        SectionTitle("客户案例 · ${hits.cases.size}", modifier = Modifier.padding(horizontal = Space.lg, vertical = Space.sm))
                        hits.cases.forEach {
                            // The case id is appended as a query parameter to the web page
                            // address.
                            WebHitCard(it.name, it.intro, it.tags, it.region, it.cover) { onOpenWeb("${WEB_BASE}case.html?id=${it.id}") }
                        }
                    }
                }
            }
        }
    }
}

// 方案/案例结果卡：缩略图 + 标题 + 简介 + 标签
@Composable
private fun WebHitCard(name: String, intro: String, tags: String, meta: String?, cover: String?, onClick: () -> Unit) {
    Box(Modifier.padding(horizontal = Space.lg, vertical = 5.dp)) {
        CyCard(Modifier.fillMaxWidth(), onClick = onClick) {
            Row(Modifier.padding(Space.md), verticalAlignment = Alignment.Top) {
                // Fixed 84 dp thumbnail; the weighted column beside it takes the remaining width.
                RemoteImage(cover, Modifier.size(84.dp).clip(RoundedCornerShape(Radius.sm)), contentDescription = name)
                Spacer(Modifier.width(Space.md))
                Column(Modifier.weight(1f)) {
                    Text(name, style = Type.cardTitle, color = Brand.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (intro.isNotBlank()) { Spacer(Modifier.height(Space.xs))
                        Text(intro, style = Type.cardDesc, color = Brand.ink2, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    Spacer(Modifier.height(Space.sm))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Meta is optional; null or blank draws no pill and no spacer.
                        if (!meta.isNullOrBlank()) { PillTag(meta, Brand.blue, Brand.blueLight); Spacer(Modifier.width(Space.sm)) }
                        // Splits on ASCII and full-width commas, the enumeration comma and both
                        // semicolons, and shows only the first non-blank piece, e.g. "、 品牌, 设计"
                        // gives "品牌"; blank tags give no pill.
                        tags.split(',', '，', '、', ';', '；').map { it.trim() }.firstOrNull { it.isNotBlank() }?.let {
                            PillTag(it, Color(0xFF5A3FE0), Color(0xFFEDEBFF))
                        }
                        // The weighted spacer pushes the trailing label to the right edge.
                        Spacer(Modifier.weight(1f))
                        Text("网页版详情 ›", color = Brand.ink3, fontSize = 11.5.sp)
                    }
                }
            }
        }
    }
}

/**
 * 空输入态：说明 + 热门关键词，点任一词即填入并开搜。
 */
@Composable
private fun IdleHints(onPick: (String) -> Unit) {
    // Each entry is sent unchanged to onPick, which writes it into the input and so starts a
    // search.
    val hot = listOf("商标", "代理记账", "小程序", "补贴", "专利", "品牌设计", "共享员工", "AI")
    Column(Modifier.padding(Space.lg)) {
        Text("搜什么？", style = Type.section, color = Brand.ink)
        Spacer(Modifier.height(Space.xs))
        Text("一次搜三类：服务、解决方案、客户案例。输入即搜，空格分词（最多 4 个词）。",
            style = Type.cardDesc, color = Brand.ink3, lineHeight = 18.sp)
        Spacer(Modifier.height(Space.lg))
        Text("试试这些关键词", color = Brand.ink2, fontSize = 13.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
        Spacer(Modifier.height(Space.sm))
        FlowRow(hot, onPick)
    }
}

// 简单分行（每行 4 个）
@Composable
private fun FlowRow(items: List<String>, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        // Groups of four in input order; with these eight keywords that is two full rows, and a
        // count not divisible by four leaves a shorter last row.
        items.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                row.forEach { kw ->
                    Box(Modifier.clip(RoundedCornerShape(Radius.pill)).background(Color.White)
                        .clickable { onPick(kw) }.padding(horizontal = 14.dp, vertical = 8.dp)) {
                        Text(kw, color = Brand.ink2, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shown only after a completed search returned a zero total.
 */
@Composable private fun EmptyHint(query: String) = Column(Modifier.fillMaxSize().padding(Space.xl), horizontalAlignment = Alignment.CenterHorizontally) {
    Spacer(Modifier.height(60.dp))
    Text("没有找到「$query」相关内容", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(Space.sm))
    Text("换个说法试试，或直接联系客服 000-00000000 让顾问帮你找。", color = Brand.ink3, fontSize = 12.5.sp)
}

@Composable
private fun TabChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(Radius.pill))
            .background(if (selected) Brand.blue else Color.White)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        // The count is appended only when positive, e.g. "服务 3", while zero shows the bare label.
        Text(if (count > 0) "$label $count" else label,
            color = if (selected) Color.White else Brand.ink2,
            fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
