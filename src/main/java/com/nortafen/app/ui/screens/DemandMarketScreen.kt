/*
 * Shows the demand market screen. The market is fetched again on each reload tick, and its rows
 * are filtered by search text and category and sorted by id on the device. DemandMarketScreen owns
 * all the state: the fetched market, the loading and error flags, the search mode and query, and
 * the category and sort holders. It recomputes the visible list whenever any of these inputs
 * changes. The list content is handed the category and sort holders themselves, so the filter
 * controls can write back into them and the remembered filtering runs again. The helper
 * composables draw the auto-rotating banner, the filter panel, chips, sort segments, the empty
 * card and the demand cards, and budgetText formats the budget shown on each card.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Demand
import com.nortafen.app.data.DemandCategory
import com.nortafen.app.data.DemandMarket
import com.nortafen.app.data.DemandStatus
import com.nortafen.app.data.HomeSlideCategory
import com.nortafen.app.data.HomeSlides
import com.nortafen.app.data.HtmlText
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.InlineSearchBar
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PageTopBar
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/** 需求市场：
 *  横幅轮播（独立后台分类）→ 筛选（大类/最新最早）→ 列表（#id 状态与分类+预算+发布日期+去详情）→ 空状态引导 → 右下"+ 发布需求"。 */
@Composable
fun DemandMarketScreen(
    onBack: () -> Unit,
    onOpenDemand: (Long) -> Unit,
    onPostDemand: () -> Unit,
    onOpenMyDemands: () -> Unit,
) {
    // Stays null until the first successful fetch. A later fetch that fails does not clear it, so
    // the earlier rows stay on screen.
    var market by remember { mutableStateOf<DemandMarket?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Bumping this value restarts the fetch effect below, which is how ErrorBox's retry loads the
    // data again.
    var reloadTick by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    // The holders themselves go to the list's filter item, which writes the user's choices back.
    val categoryState = remember { mutableStateOf("") }
    var category by categoryState     // 大类分类码，"" = 全部
    val newestState = remember { mutableStateOf(true) }
    var newestFirst by newestState

    // Each run sets loading and clears error first. CancellationException is rethrown so that
    // leaving composition cancels the request instead of showing it as an error. Any other
    // exception's message becomes the error, or "网络异常" when the message is null. The finally block
    // clears loading on every path.
    LaunchedEffect(reloadTick) {
        loading = true; error = ""
        try { market = NortafenApi.fetchDemandMarket() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { loading = false }
    }

    // A null market gives an empty list, so the filtering below can run before the first load.
    val rows = market?.rows ?: emptyList()
    // Keyed on rows, query, category and newestFirst, so a change to any of these recomputes the
    // list; other recompositions reuse the cached result.
    val list = remember(rows, query, category, newestFirst) {
        // The query is trimmed and lowercased, and a blank query matches every row.
        val q = query.trim().lowercase()
        // A blank category code matches every row; otherwise codes must be equal. The search text
        // is displayTitle joined to the plain-text desc with no separator, so a query can match
        // across the join: title "Logo" plus desc "design" gives "logodesign", which contains
        // "odes". Sorting by -id puts the largest id first, so ids 3, 7, 5 come out as 7, 5, 3;
        // ascending order is used otherwise.
        rows
            .filter { d ->
                (category.isBlank() || d.categoryCode == category) &&
                    (q.isBlank() || (d.displayTitle + HtmlText.plain(d.desc)).lowercase().contains(q))
            }
            .sortedBy { if (newestFirst) -it.id else it.id }   // 按 id 代表新旧
    }

    // The top strip swaps between the inline search bar and the normal top bar according to
    // searching.
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        if (searching) {
            // Closing the search also clears the query, so the list goes back to showing only the
            // category filter.
            InlineSearchBar(query, { query = it },
                onClose = { searching = false; query = "" },
                placeholder = "搜需求：网站开发、品牌设计、IT运维…")
        } else {
            // The right slot holds the post-demand and my-demands links, and the search action
            // switches into search mode.
            PageTopBar(
                title = "需求市场", onBack = onBack,
                rightSlot = {
                    Text("＋ 发布", color = Brand.blue, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable(onClick = onPostDemand))
                    Spacer(Modifier.width(12.dp))
                    Text("我的需求", color = Brand.blue, fontSize = 12.5.sp,
                        modifier = Modifier.clickable(onClick = onOpenMyDemands))
                },
                onSearch = { searching = true },
            )
        }
        Box(Modifier.fillMaxSize()) {
            // Branch order matters. The spinner appears only while nothing has loaded yet, and the
            // error box only when there is no market to fall back on. Any other case, including a
            // reload in progress or a failed reload, shows the list of the market already held.
            when {
                loading && market == null -> LoadingBox("正在读取需求…")
                // The retry only increments reloadTick; the LaunchedEffect keyed on it performs
                // the actual fetch.
                error.isNotBlank() && market == null -> ErrorBox(error) { reloadTick++ }
                else -> LazyColumn(
                    Modifier.fillMaxSize().diffuseBackground(),
                    verticalArrangement = Arrangement.spacedBy(Space.sm),
                ) {
                    // The result of DemandMarketListContent is invoked with the LazyColumn's scope
                    // as receiver. categoryState and newestState are passed as holders, not
                    // values, so that writes made in the list reach this screen's filtering.
                    DemandMarketListContent(list, onPostDemand, categoryState, newestState, onOpenDemand)(this)
                }
            }
            // 右下"发布需求"浮动按钮（加载成功后才出现）
            if (market != null) {
                // Drawn after the list inside the same Box, so it sits above it at the bottom-end
                // corner. The shadow comes before clip and uses clip = false, so the shadow
                // extends outside the pill.
                Box(
                    Modifier.align(Alignment.BottomEnd)
                        .padding(end = Space.lg, bottom = Space.xxl)
                        .shadow(10.dp, RoundedCornerShape(Radius.pill), clip = false, spotColor = Brand.blue.copy(alpha = 0.35f))
                        .clip(RoundedCornerShape(Radius.pill))
                        .background(Grad.cta)
                        .clickable(onClick = onPostDemand)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                ) { Text("＋ 发布需求", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** 列表内容：横幅 → 筛选 → 空状态或需求卡 → 底注。 */
internal fun demandMarketLazyList(
    filtered: List<Demand>,
    onPostDemand: () -> Unit,
    cat: MutableState<String>,
    newest: MutableState<Boolean>,
    onOpenDemand: (Long) -> Unit,
    scope: LazyListScope,
) {
    // Items are added in a fixed order: banner, filter, then either the empty card or one item per
    // demand, and finally the sort footer.
    scope.item { with(DemandMarketBannerItem(onPostDemand)) { Content() } }
    // Receives the filtered list, so the total follows the active search and category.
    scope.item { with(DemandMarketFilterItem(filtered, cat, newest)) { Content() } }
    // With no matching demands, a single empty-state item takes the place of the cards.
    if (filtered.isEmpty()) {
        scope.item { with(DemandMarketEmptyItem(onPostDemand)) { Content() } }
    } else {
        // One lazy item per demand; the index i selects the demand from filtered.
        scope.items(filtered.size) { i -> with(DemandMarketListItem(filtered, onOpenDemand)) { Content(i) } }
    }
    scope.item {
        // Reads newest.value while this item composes, so the footer follows the current sort
        // choice.
        Text(if (newest.value) "需求按最新发布排序" else "需求按最早发布排序", color = Brand.ink3, fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp))
    }
}

/** 无后台图时的本地渐变横幅（兜底）。 */
private val LOCAL_BANNER_BRUSHES = listOf(
    Grad.hero,
    Brush.linearGradient(listOf(Color(0xFF1257E0), Color(0xFF00A6C0))),
    Brush.linearGradient(listOf(Color(0xFF4F6BFF), Color(0xFF8B4DFF))),
)

/** 需求市场顶部横幅轮播，4 秒自动播放：
 *  点击 → 发布需求；底部点指示。后台「需求市场」分类配了图就显示图，否则回退本地渐变。 */
@Composable
internal fun MarketBanner(onPostDemand: () -> Unit) {
    // 首帧同步 cached 图，首次打开也不闪本地渐变
    var slides by remember { mutableStateOf(HomeSlides.cached()?.get(HomeSlideCategory.DEMAND_MARKET).orEmpty()) }
    // The first frame already uses the cached slides. The network call is made only when the cache
    // had none; a failure or null result leaves slides empty, and the local gradients stay.
    LaunchedEffect(Unit) {
        if (slides.isNotEmpty()) return@LaunchedEffect
        runCatching { HomeSlides.of(HomeSlideCategory.DEMAND_MARKET) }.getOrNull()?.let { slides = it }
    }
    // With no remote slides, the page count falls back to the three local brushes, which keeps the
    // indexes into LOCAL_BANNER_BRUSHES valid.
    val count = if (slides.isNotEmpty()) slides.size else LOCAL_BANNER_BRUSHES.size
    // The page count is supplied as a lambda that reads count.
    val pagerState = rememberPagerState(pageCount = { count })

    // 自动轮播：每 4 秒自动翻下一张；非拖拽中才翻，
    // 拖动横幅时让用户控；末页回到首页无缝循环。
    LaunchedEffect(count) {
        // A single page gets no autoplay loop. The effect is keyed on count, so when remote slides
        // arrive and change the count, the loop restarts.
        if (count <= 1) return@LaunchedEffect
        while (true) {
            // Waits four seconds before each advance; the loop ends only when the effect is
            // cancelled.
            delay(4000)
            // A tick that falls during a user drag is skipped, so autoplay never fights a gesture.
            if (!pagerState.isScrollInProgress) {
                // The modulo wraps the last page back to the first: with count 3, page 2 moves to
                // page 0.
                val next = (pagerState.currentPage + 1) % count
                pagerState.animateScrollToPage(next)
            }
        }
    }
    Column {
        HorizontalPager(
            state = pagerState,
            contentPadding = PaddingValues(horizontal = Space.lg),
            pageSpacing = Space.md,
            modifier = Modifier.fillMaxWidth(),
        ) { i ->
            val shape = RoundedCornerShape(Radius.lg)
            // The hero gradient is painted under the cropped remote image, so the card is not
            // blank while the image loads.
            if (slides.isNotEmpty()) {
                Box(
                    Modifier.fillMaxWidth().height(148.dp).clip(shape)
                        .background(Grad.hero)
                        .clickable(onClick = onPostDemand),
                ) {
                    RemoteImage(slides[i].imageUrl, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            } else {
                // Local fallback: page i takes brush i, and tapping opens the post-demand flow
                // just like the remote slides.
                Box(
                    Modifier.fillMaxWidth().height(148.dp).clip(shape)
                        .background(LOCAL_BANNER_BRUSHES[i])
                        .clickable(onClick = onPostDemand),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One dot per page; the current page's dot is widened from 6dp to 16dp and tinted
            // blue.
            repeat(count) { i ->
                val active = pagerState.currentPage == i
                Box(
                    Modifier.padding(horizontal = 3.dp)
                        .size(width = if (active) 16.dp else 6.dp, height = 6.dp)
                        .clip(CircleShape)
                        .background(if (active) Brand.blue else Brand.line),
                )
            }
        }
    }
}

/** 筛选区：大分类横滑 + 最新/最早切换 + 共 N 条需求 */
@Composable
internal fun FilterPanel(category: String, onCategoryChange: (String) -> Unit,
                        newestFirst: Boolean, onSortChange: (Boolean) -> Unit, count: Int) {
    // Stateless. The caller passes in the current category, the sort and the count, and receives
    // changes through the callbacks.
    Column(Modifier.fillMaxWidth().padding(vertical = Space.md)) {
        Text("分类", color = Brand.ink3, fontSize = 11.5.sp, modifier = Modifier.padding(horizontal = Space.lg))
        Spacer(Modifier.height(6.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = Space.lg),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // "全部" reports an empty code and is selected only while the category is blank.
            item { CatChip("全部", category.isBlank()) { onCategoryChange("") } }
            // One chip per DemandCategory.ALL entry, selected when its code equals the current
            // category.
            items(DemandCategory.ALL) { c ->
                CatChip(c.label, category == c.code) { onCategoryChange(c.code) }
            }
        }
        Spacer(Modifier.height(Space.md))
        Row(Modifier.padding(horizontal = Space.lg), verticalAlignment = Alignment.CenterVertically) {
            // 排序：最新发布 / 最早发布
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(Radius.pill))
                    .background(Color(0xFFF1F4FA)).padding(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both segments come from the one boolean, so exactly one of them is selected at
                // any time.
                SortSegment("最新发布", newestFirst, Modifier.weight(1f)) { onSortChange(true) }
                SortSegment("最早发布", !newestFirst, Modifier.weight(1f)) { onSortChange(false) }
            }
            Spacer(Modifier.width(Space.md))
            // Shows the count passed in by the caller.
            Text("共 $count 条需求", color = Brand.ink3, fontSize = 11.5.sp)
        }
    }
}

/** 药丸胶囊 chip（大类筛选用）：选中深蓝 cta，未选中描边。 */
@Composable
internal fun CatChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Radius.pill)
    // Clipping comes before clickable, so the press ripple stays inside the pill. A selected chip
    // gets a gradient fill; an unselected one gets only a border.
    Box(
        Modifier.clip(shape)
            .then(if (selected) Modifier.background(Grad.cta)
                  else Modifier.border(1.dp, Brand.line, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (selected) Color.White else Brand.ink2,
            fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1)
    }
}

/** 排序分段（最新/最早）：选中渐变底白字。 */
@Composable
private fun SortSegment(label: String, selected: Boolean,
                        modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier, which carries the weight inside the sort row, is applied before the
    // clip and the fill.
    Box(
        modifier.clip(RoundedCornerShape(Radius.pill))
            .then(if (selected) Modifier.background(Grad.cta) else Modifier)
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label,
            color = if (selected) Color.White else Brand.ink2,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** 空状态：没找到 + 引导去发布。 */
@Composable
internal fun EmptyCard(onPostDemand: () -> Unit) {
    // Offers a way forward when the filters match nothing: its button calls the same post-demand
    // callback as the top bar and the floating button.
    CyCard(Modifier.padding(horizontal = Space.lg, vertical = Space.sm)) {
        Column(Modifier.padding(18.dp)) {
            Text("没有匹配的需求", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text("换个关键词或分类；也可以直接把你的需求发出来，平台帮你匹配服务商。",
                color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier.clip(RoundedCornerShape(Radius.pill)).background(Grad.cta)
                    .clickable(onClick = onPostDemand)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text("免费发布需求", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 需求卡：#id + 状态/分类 + 标题 + 描述摘要 + 预算 + 发布日期 + 去详情 */
@Composable
internal fun MarketDemandCard(d: Demand, onClick: () -> Unit) {
    // Tapping anywhere on the card calls onClick.
    CyCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge's label and colour both come from DemandStatus, looked up from the
                // same status value.
                StatusBadge(DemandStatus.label(d.status), DemandStatus.color(d.status))
                Spacer(Modifier.weight(1f))
                Text("#${d.id}", color = Brand.ink3, fontSize = 10.5.sp)
            }
            Spacer(Modifier.height(5.dp))
            Text(d.displayTitle, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // HTML is stripped from desc first; the summary line and its spacer are left out when
            // nothing readable remains.
            HtmlText.plain(d.desc).takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(3.dp))
                Text(it, color = Brand.ink2, fontSize = 12.sp, lineHeight = 17.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank category label is skipped along with its trailing spacer, so the budget
                // icon moves to the start of the row.
                if (d.categoryLabel.isNotBlank()) {
                    Text(d.categoryLabel, color = Brand.blue, fontSize = 11.sp,
                        maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                }
                Icon(Icons.Filled.Payments, null, Modifier.size(13.dp), tint = Brand.ink3)
                Spacer(Modifier.width(3.dp))
                Text(budgetText(d.budget), color = Brand.ink, fontSize = 11.5.sp, maxLines = 1)
                // The date and its icon appear only when Dates.day returns non-blank text for
                // createdAt.
                Dates.day(d.createdAt).takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.Filled.DateRange, null, Modifier.size(12.dp), tint = Brand.ink3)
                    Spacer(Modifier.width(3.dp))
                    Text(it, color = Brand.ink3, fontSize = 11.5.sp, maxLines = 1)
                }
                // The weighted spacer pushes the detail arrow to the far right, whichever optional
                // parts are shown.
                Spacer(Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "查看详情", Modifier.size(16.dp), tint = Brand.ink3)
            }
        }
    }
}

/** 空预算或 "-" 统一显示为"预算面议"。 */
private fun budgetText(raw: String): String {
    val b = raw.trim()
    // The input is trimmed first: "  -  " gives "预算面议", and " 5000 " gives "预算 5000".
    return if (b.isBlank() || b == "-") "预算面议" else "预算 $b"
}
