/*
 * Renders the service market screen and loads its data. The public MarketScreen keeps its filters,
 * paging flags and results in remembered MutableState holders. LaunchedEffect blocks keyed on
 * those holders refetch the first page from NortafenApi whenever a filter changes. When no top
 * category is picked, no category is locked and browsing is off, it shows a home view (hero,
 * category grid and featured list) in place of the paged list. Further pages come from loadMore,
 * which asks for PAGE rows starting at the current row count and appends them only if no reset has
 * replaced the list meanwhile. A private overload builds a separate tag-panel list page with plain
 * var state, and the remaining composables draw its chips, banners, cells and rows.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.data.Product
import com.nortafen.app.data.ProductCategory
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.InlineSearchBar
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PageTopBar
import com.nortafen.app.ui.theme.Space
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.components.CategoryArt
import com.nortafen.app.ui.theme.CategoryStyle
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.nortafen.app.ui.components.BlockList
import com.nortafen.app.ui.components.RowDivider
import com.nortafen.app.ui.components.ServiceRow
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.Shape
import com.nortafen.app.data.Money
import com.nortafen.app.ui.RemoteImage

/**
 * Page size passed as limit to the paged requests, and also the threshold for done. For example, a
 * reply of 7 rows is below 12 and ends paging, while a reply of 12 allows another request at the
 * next offset.
 */
private const val PAGE = 12

/**
 * Entry composable for the market. The arguments only seed state, because every holder is created
 * inside remember, so later changes to categoryId, subCategoryId or keyword do not reset a screen
 * already on display. lockedCategoryId is read directly on each recomposition: it hides the hero
 * area, suppresses the home view, and stands in for the top category in the first-page request
 * when none is picked.
 */
@Composable
fun MarketScreen(
    categoryId: Long? = null,
    subCategoryId: Long? = null,
    keyword: String = "",
    lockedCategoryId: Long? = null,
    onToolClick: () -> Unit = {},
    onAllClick: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCategoryClick: (Long) -> Unit = {},
    onOpenService: (Long) -> Unit,
) {
    // 接受 v1（alias）或 v2 的 id；二级 id 自动求父级（通过 MarketCategories）。
    val alias0 = categoryId?.let { MarketCategories.aliasOf(it) }
    // An id counts as a child when it is not among the top-level entries yet has a top-level
    // parent. For a child, the parent becomes topId and the id itself becomes subId, so opening
    // with a second-level id lands in its parent with that chip already selected.
    val isChild = alias0 != null && MarketCategories.TOPS.none { it.id == alias0 } &&
        MarketCategories.topIdOf(alias0) != null
    // When categoryId is null, topId starts null, which selects the home view unless a category is
    // locked.
    val topId = remember { mutableStateOf(if (isChild) MarketCategories.topIdOf(alias0!!) else alias0) }
    // A child categoryId wins over subCategoryId; otherwise subCategoryId goes through aliasOf the
    // same way categoryId does.
    val subId = remember { mutableStateOf(if (isChild) alias0 else subCategoryId?.let { MarketCategories.aliasOf(it) }) }
    // keywordState is the applied keyword sent to the API, while inputKeyword follows the text
    // field. Keeping them apart means typing does not refetch; onSearch copies the trimmed input
    // across and bumps reload.
    val keywordState = remember { mutableStateOf(keyword) }
    val inputKeyword = remember { mutableStateOf(keyword) }
    // 预填了初始关键字就默认展开搜索框。
    val searchVisible = remember { mutableStateOf(keyword.isNotBlank()) }
    // The sort key is sent as-is to fetchServices. The sort chips set it to featured, price or
    // fast, and it is a key of the list effect.
    val sort = remember { mutableStateOf("featured") } // 一级页面用 chip 切排序（推荐/价格/最快）
    // dim 是当前选中的标签维度，tag 是选中的标签值；切一级/二级时重置。
    val dim = remember { mutableStateOf("") }
    // A blank tag means no tag filter. A non-blank value is sent as a one-element tags list, and
    // changing it restarts the first-page fetch.
    val tag = remember { mutableStateOf("") }
    // rows holds the loaded pages in order. Each reset fetch assigns a fresh empty list object,
    // and loadMore compares object identity against that to tell whether its page still belongs to
    // the current filters.
    val rows = remember { mutableStateOf(emptyList<Product>()) }
    // loading starts true so the list area shows LoadingBox, not the empty notice, before the
    // first list request runs.
    val loading = remember { mutableStateOf(true) }
    // loadMore refuses to start while loadingMore, done or loading is set. This keeps a second
    // page request from starting while one is in flight, or while the first page is still loading.
    val loadingMore = remember { mutableStateOf(false) }
    // An empty string means no error. The list area shows ErrorBox when this is non-blank and
    // loading is false.
    val error = remember { mutableStateOf("") }
    // done turns true once a reply holds fewer than PAGE rows, and the list effect clears it
    // before each first-page request.
    val done = remember { mutableStateOf(false) }
    // reload is a plain counter. Incrementing it is a key change that reruns both fetch effects;
    // retry, search submit and search close use it that way.
    val reload = remember { mutableStateOf(0) }
    // 首页精选
    val featured = remember { mutableStateOf(emptyList<Product>()) }
    // Starts true so the home view shows its loading box until the first featured request
    // finishes.
    val featuredLoading = remember { mutableStateOf(true) }
    // Setting showAll leaves the home view without picking a category. topId stays null, so
    // categoryIds falls back to subId and, with no subId, returns an empty list, meaning no
    // category filter.
    val showAll = remember { mutableStateOf(false) } // 推荐区「更多」→ 开启全量浏览（无锁定分类）
    // 首页推荐区：一级不限 + 无锁定分类 + 非全量浏览
    val showFeatured = topId.value == null && lockedCategoryId == null && !showAll.value
    // Coroutine scope tied to this composition. The list content hands it on for page requests, so
    // those requests are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // 切一级/二级时：标签维度默认选第一个，选中的标签清空。
    LaunchedEffect(topId.value, subId.value) {
        // Runs on entry and after each top or sub category change. It picks the first dimension
        // with two or more values, or an empty string when the leaf has none. Clearing a set tag
        // is itself a key change for the list effect, so that effect restarts once more.
        dim.value = tagDims(subId, topId).firstOrNull()?.dim ?: ""
        tag.value = ""
    }
    // 拉取服务：锁定分类页 / 进到一级/二级 / 全量浏览才拉；首页推荐区不拉。
    LaunchedEffect(topId.value, subId.value, sort.value, tag.value, reload.value, showAll.value) {
        // On the home view the list is not shown, so the effect only clears loading and returns
        // without a request; rows keep whatever they held.
        if (topId.value == null && lockedCategoryId == null && !showAll.value) {
            loading.value = false
            return@LaunchedEffect
        }
        // Reset before the request. rows become a new empty list, which makes an in-flight
        // loadMore drop its page because its identity check no longer matches.
        loading.value = true
        error.value = ""
        done.value = false
        rows.value = emptyList()
        try {
            // 已选标签作为 query 传给接口；不限（空串）传空列表。
            val queries = if (tag.value.isBlank()) emptyList() else listOf(tag.value)
            // categoryIds receives a fresh holder of topId, or lockedCategoryId when no top is
            // picked, so a locked page filters by its own subtree; subId still takes priority.
            // This request starts at offset 0.
            val got = NortafenApi.fetchServices(
                categoryIds = categoryIds(subId, mutableStateOf(topId.value ?: lockedCategoryId)),
                keyword = keywordState.value,
                tags = queries,
                sort = sort.value,
                limit = PAGE,
                offset = 0,
            )
            rows.value = got
            // With PAGE 12, a first reply of 12 rows leaves done false and lets the footer ask for
            // offset 12. A reply of 5 sets done at once.
            done.value = got.size < PAGE
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a key change restarting this effect is not shown as
            // a network error.
            throw e
        } catch (e: Exception) {
            // A failure with no message falls back to a generic text. rows stay empty, so the list
            // area shows ErrorBox, whose retry bumps reload.
            error.value = e.message ?: "网络异常"
        } finally {
            // The isActive check skips clearing loading after cancellation, because the restarted
            // effect may already have set loading for its own request.
            if (isActive) loading.value = false
        }
    }
    // 首页推荐区数据：进入一级不限（首页）时拉一次；点进分类 / 切换「更多」时跳过。
    LaunchedEffect(topId.value, showAll.value, reload.value) {
        // Uses the same home condition as the list effect, inverted. The featured six are fetched
        // on the home view, and leaving it keeps the last featured result for a return trip.
        if (topId.value != null || lockedCategoryId != null || showAll.value) return@LaunchedEffect
        featuredLoading.value = true
        // A failed request yields an empty list, so the home view shows its empty notice rather
        // than an error box.
        val got = runCatching { NortafenApi.fetchFeatured(6) }.getOrElse { emptyList() }
        featured.value = got
        featuredLoading.value = false
    }

    // Layout from top to bottom: search bar or title bar, hero area, tool card, sub-category
    // chips, tag rows, sort chips, then the featured section or the paged list filling the
    // remaining height.
    Column(modifier = Modifier.fillMaxSize().background(PageBg)) {
        // 展开时显示搜索框，否则显示标题栏。
        if (searchVisible.value) {
            // The third positional argument is the close action. Closing after a search clears
            // both keywords and bumps reload, so the list returns to its unsearched results.
            // Submitting trims the input into keywordState and bumps reload.
            InlineSearchBar(
                inputKeyword.value,
                { inputKeyword.value = it },
                {
                    searchVisible.value = false
                    // 收起时若之前搜过，清掉关键字回到推荐（而非卡在上次搜索上）。
                    if (keywordState.value.isNotBlank() || inputKeyword.value.isNotBlank()) {
                        inputKeyword.value = ""
                        keywordState.value = ""
                        reload.value += 1
                    }
                },
                placeholder = "搜服务：商标 / 建站 / 代账…",
                onSearch = {
                    keywordState.value = inputKeyword.value.trim()
                    reload.value += 1
                },
            )
        } else {
            // The trailing slot builds MarketKeywordChip from the applied keyword, the input and
            // reload, then invokes it with this receiver scope.
            PageTopBar(
                title = "服务市场",
                onBack = onBack,
                onSearch = { searchVisible.value = true },
            ) {
                MarketKeywordChip(keywordState, inputKeyword, reload)(this)
            }
        }

        // 品牌 hero + 一级分类宫格。位于搜索 header 与二级 chip 之间；锁定分类页不显示。
        if (lockedCategoryId == null) {
            // 进入一级分类 → Hero 横幅，关闭后回总入口。
            val heroTop = topId.value
            // With a top category chosen, the hero becomes that category's banner. Its close
            // resets topId, subId and showAll together, which returns to the home view and reruns
            // both effects keyed on them.
            if (heroTop != null) {
                CatHeroBanner(heroTop) {
                    topId.value = null
                    subId.value = null
                    showAll.value = false
                }
            } else if (showAll.value) {
                // 全量浏览 → 带返回首页的页头
                AllServicesHeader(onClick = { showAll.value = false })
            } else {
                // Home view: brand hero plus the category grid. Grid taps call back to the caller
                // through onCategoryClick and onAllClick rather than setting topId here.
                MarketHero()
                CatGrid(onCategoryClick, onAllClick)
            }
        }

        // 519 顶部置顶「专利年费试算」工具卡。
        if (topId.value == 519L) {
            ToolCards(
                listOf(
                    ToolEntry("专", "专利年费试算", "按类型 / 年限 / 减免比例估年费", "去试算 ›", onToolClick),
                ),
            )
        }

        // 二级分类 chip 切换（有二级的分类才显示）
        val activeTop = topId.value ?: lockedCategoryId
        // Sub-category chips follow the effective top, the chosen one or else the locked one, so a
        // locked page also offers its children. A top that topOf does not know, or one without
        // children, shows no chips.
        val children = activeTop?.let { MarketCategories.topOf(it)?.children } ?: emptyList()
        if (children.isNotEmpty()) {
            // activeTop is non-null here, because children is empty whenever activeTop is null.
            SubCatChips(
                list = children,
                sel = subId.value,
                accent = activeTop!!,
                onSelect = { subId.value = it },
            )
        }

        // 二级标签：选中维度的标签行；维度不止一个时再显示维度切换条。
        val tagGroups = tagDims(subId, topId)
        // Recomputed on each recomposition from the current leaf, with subId before topId.
        // Dimensions with fewer than two values are already dropped by tagDims.
        if (tagGroups.isNotEmpty()) {
            // dim.value can lag a category change until the reset effect runs, so an unmatched dim
            // falls back to the first group instead of showing nothing.
            val activeGroup = tagGroups.firstOrNull { it.dim == dim.value } ?: tagGroups.first()
            // 选中维度的标签 chip 行。
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { tagRowContent(activeGroup, tag, this) }
            // 维度切换条（多维度时才显示，选中即切换标签并清空已选标签）。
            if (tagGroups.size > 1) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Switching dimension clears the chosen tag. If a tag was set, that refetches
                    // the first page without a tag filter, because tag is a list effect key.
                    tagGroups.forEach { g ->
                        Chip(g.dim, g.dim == activeGroup.dim, compact = true) {
                            dim.value = g.dim
                            tag.value = ""
                        }
                    }
                }
            }
        }

        // 排序 chip —— 首页推荐不需要
        if (!showFeatured) {
            // chip 行下留 10dp 间距。
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip sets sort, a list effect key, so a new sort reloads from offset 0.
                // Tapping the active chip writes the same value and triggers nothing.
                Chip("推荐", sort.value == "featured", compact = true) { sort.value = "featured" }
                Chip("价格最低", sort.value == "price", compact = true) { sort.value = "price" }
                Chip("最快交付", sort.value == "fast", compact = true) { sort.value = "fast" }
            }
        }

        // 列表渲染：首页 → 推荐区；其余 → 服务列表（分类 / 锁定分类 / 全量浏览 / 搜索）。
        if (showFeatured) {
            // weight(1f) gives the featured section the height left after the header rows, and its
            // own verticalScroll scrolls within it. View-all sets showAll, which hides this
            // section and lets the list effect fetch.
            MarketHomeFeatured(
                featured = featured.value,
                isLoading = featuredLoading.value,
                onOpenService = onOpenService,
                onViewAll = { showAll.value = true },
                modifier = Modifier.weight(1f),
            )
        } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // The checks run in order. loading wins over a stale error, and an error wins over
                // an empty list, so a failed fetch does not read as no results.
                loading.value -> LoadingBox()
                // Retry bumps reload; the list effect then clears the error and refetches from
                // offset 0.
                error.value.isNotBlank() -> ErrorBox(error.value) { reload.value += 1 }
                // The subtitle depends on the applied keyword, not on text still sitting in the
                // search box.
                rows.value.isEmpty() -> EmptyBox(
                    "没有找到相关服务",
                    if (keywordState.value.isBlank()) "换个类目看看，或联系顾问帮你选型。" else "试试别的关键词，或联系顾问。",
                )
                else -> {
                    // The lambda is remembered against scope and onOpenService. It is handed the
                    // holders themselves rather than their values, so it can see later changes to
                    // rows, flags and filters without being rebuilt.
                    val lazyListContent: LazyListScope.() -> Unit = remember(scope, onOpenService) {
                        marketLazyContent(
                            rows = rows,
                            onOpenService = onOpenService,
                            scope = scope,
                            done = done,
                            loadingMore = loadingMore,
                            loading = loading,
                            subId = subId,
                            topId = topId,
                            keyword = keywordState,
                            tag = tag,
                            sort = sort,
                            error = error,
                        )
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(Space.md),
                        content = lazyListContent,
                    )
                }
            }
        }
        }

    }
}

/**
 * Background colour of the public market screen's column.
 */
private val PageBg = Color(0xFFF4F6FB)

// 标签行内容：「不限」+ 当前维度下的各个标签。
private fun tagRowContent(group: MarketCategories.TagDim, tag: MutableState<String>, scope: LazyListScope) {
    // The leading chip is selected while tag is blank, and tapping it clears the tag. The other
    // chips use their value as the item key, so the values within one dimension must be distinct.
    scope.item {
        Chip("不限", tag.value.isBlank(), compact = true) { tag.value = "" }
    }
    scope.items(group.values, key = { it }) { item ->
        Chip(item, tag.value == item, compact = true) { tag.value = item }
    }
}

// 当前叶子分类（二级优先，其次一级）的标签维度；只展示取值 ≥2 个的维度。
private fun tagDims(subId: MutableState<Long?>, topId: MutableState<Long?>): List<MarketCategories.TagDim> {
    // Example: with subId null and topId set, the top's dimensions are used, and a dimension with
    // a single value is dropped. With neither id set, the result is empty.
    val leaf = subId.value ?: topId.value ?: return emptyList()
    return MarketCategories.tagsOf(leaf).filter { it.values.size >= 2 }
}

// 后端 categoryIds：优先二级，其次一级，取该分类的整棵子树；都没选则不按分类过滤。
private fun categoryIds(subId: MutableState<Long?>, topId: MutableState<Long?>): List<Long> {
    // An empty result means no category filter. A leaf that MarketCategories does not know yields
    // the single id -1 instead, so the request still carries a category filter; a known leaf
    // expands to its whole subtree.
    val leaf = subId.value ?: topId.value ?: return emptyList()
    if (!MarketCategories.exists(leaf)) return listOf(-1L) // 未知分类用占位 id
    return MarketCategories.subtreeOf(leaf)
}

// 服务列表的 LazyColumn 内容（[MarketListContent]）。
private fun marketLazyContent(
    rows: MutableState<List<Product>>,
    onOpenService: (Long) -> Unit,
    scope: CoroutineScope,
    done: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    subId: MutableState<Long?>,
    topId: MutableState<Long?>,
    keyword: MutableState<String>,
    tag: MutableState<String>,
    sort: MutableState<String>,
    error: MutableState<String>,
): LazyListScope.() -> Unit =
    MarketListContent(rows, onOpenService, scope, done, loadingMore, loading, subId, topId, keyword, tag, sort, error)

// 服务行 + 末行「加载更多」。
internal fun buildMarketList(
    rows: MutableState<List<Product>>,
    onOpenService: (Long) -> Unit,
    scope: CoroutineScope,
    done: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    subId: MutableState<Long?>,
    topId: MutableState<Long?>,
    keyword: MutableState<String>,
    tag: MutableState<String>,
    sort: MutableState<String>,
    error: MutableState<String>,
    listScope: LazyListScope,
) {
    // One item per loaded row, passing the index so MarketServiceItemContent can read that row
    // from the holder. The single item after the rows hands the paging holders to
    // MarketLoadMoreFooter.
    listScope.items(rows.value.size) { i -> MarketServiceItemContent(onOpenService, rows)(this, i) }
    listScope.item { MarketLoadMoreFooter(scope, done, loadingMore, loading, subId, topId, keyword, tag, sort, rows, error)(this) }
}

// 下一页：按当前筛选条件从已有行数处接着拉，不满一页即到底。
internal fun loadMore(
    scope: CoroutineScope,
    loadingMoreDelegate: MutableState<Boolean>,
    doneDelegate: MutableState<Boolean>,
    loadingDelegate: MutableState<Boolean>,
    subIdDelegate: MutableState<Long?>,
    topIdDelegate: MutableState<Long?>,
    keywordDelegate: MutableState<String>,
    tagDelegate: MutableState<String>,
    sortDelegate: MutableState<String>,
    rowsDelegate: MutableState<List<Product>>,
    errorDelegate: MutableState<String>,
) {
    // A page is requested only when no page request is running, the list is not done, and no
    // first-page fetch is in progress.
    if (loadingMoreDelegate.value || doneDelegate.value || loadingDelegate.value) return
    // The flag is set before launching, so a second call made before the coroutine starts is
    // refused by the guard.
    loadingMoreDelegate.value = true
    scope.launch {
        try {
            // before captures the exact list object the offset comes from. Example: with 12 rows
            // loaded, the request asks for 12 rows starting at offset 12.
            val before = rowsDelegate.value
            val got = NortafenApi.fetchServices(
                categoryIds = categoryIds(subIdDelegate, topIdDelegate),
                keyword = keywordDelegate.value,
                tags = if (tagDelegate.value.isBlank()) emptyList() else listOf(tagDelegate.value),
                sort = sortDelegate.value,
                limit = PAGE,
                offset = before.size,
            )
            // A reset fetch replaces the list, so a page for older filters is dropped.
            if (rowsDelegate.value === before) {
                // Example: 12 old rows plus a reply of 4 give 16 rows, and done becomes true
                // because 4 is below PAGE.
                rowsDelegate.value = before + got
                doneDelegate.value = got.size < PAGE
            }
        } catch (e: Exception) {
            // A failure leaves rows and done unchanged, so the same offset is requested again on
            // the next call.
            errorDelegate.value = e.message ?: "加载失败"
        } finally {
            // Cleared in finally so a failed or dropped page does not leave the guard blocking
            // later calls.
            loadingMoreDelegate.value = false
        }
    }
}

/**
 * 分类 / 标签 列表页。
 *
 * 数据一律走后端过滤（[NortafenApi.fetchServices] 的 categoryIds / tags）。
 */
@Composable
private fun MarketScreen(
    modifier: Modifier = Modifier,
    initialTag: String = "",
    onOpenDetail: (Product) -> Unit,
) {
    // Tag-panel list page. Its state lives in delegated vars, the effect below reloads the first
    // page when an applied filter or retry changes, and the local loadMore appends pages from
    // rows.size.
    val scope = rememberCoroutineScope()

    // 当前选中的一级 / 二级分类 id。
    var topId by remember { mutableStateOf<Long?>(null) }
    // Both ids start null. The sub-category strip sets subId, and buildCategoryIds and tagDims
    // read subId before topId.
    var subId by remember { mutableStateOf<Long?>(null) }
    // keyword is bound to the search field and is a key of the load effect, so each edit restarts
    // the first-page fetch.
    var keyword by remember { mutableStateOf("") }
    // 已生效的标签筛选值（带给后端精确匹配）。
    var tag by remember { mutableStateOf(initialTag) }
    // Applied sort, sent to the API and used as an effect key. draftSort copies it when the filter
    // button toggles.
    var sort by remember { mutableStateOf("default") }
    // 标签/排序面板的草稿。
    var draftTag by remember { mutableStateOf(initialTag) }
    var draftSort by remember { mutableStateOf("default") }

    var rows by remember { mutableStateOf<List<Product>>(emptyList()) }
    // Starts true so the skeleton shows before the first reply.
    var refreshing by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(1) }
    var error by remember { mutableStateOf("") }
    // Incremented by the retry button; as an effect key it reruns the first-page load.
    var retry by remember { mutableIntStateOf(0) }
    // 标签/排序筛选面板开合。
    var showFilter by remember { mutableStateOf(false) }

    // 后端 categoryIds：优先二级，其次一级，取该分类的整棵子树。
    fun buildCategoryIds(): List<Long> {
        // Same rule as the top-level categoryIds, reading these vars instead of holders: subId
        // first, then topId, -1 for an unknown leaf, else the subtree.
        val leaf = subId ?: topId ?: return emptyList()
        if (!MarketCategories.exists(leaf)) return listOf(-1L) // 未知分类用占位 id
        return MarketCategories.subtreeOf(leaf)
    }

    // 当前叶子分类的标签维度；只展示取值 ≥2 个的维度。
    fun tagDims(): List<MarketCategories.TagDim> {
        val leaf = subId ?: topId ?: return emptyList()
        return MarketCategories.tagsOf(leaf).filter { it.values.size >= 2 }
    }

    // Changing any of these keys cancels the running fetch and starts a fresh first page. The
    // draft tag and draft sort are not keys, so panel edits do not refetch until copied into tag
    // or sort.
    LaunchedEffect(topId, subId, keyword, tag, sort, retry) {
        // rows are kept during a refresh, but the content area checks refreshing first, so the
        // skeleton covers them.
        refreshing = true; error = ""
        // No limit or offset is passed, so this request uses the fetchServices defaults, while
        // done still compares the reply size with PAGE.
        runCatching {
            NortafenApi.fetchServices(
                categoryIds = buildCategoryIds(), keyword = keyword,
                tags = if (tag.isBlank()) emptyList() else listOf(tag), sort = sort,
            )
        }.onSuccess { rows = it; done = it.size < PAGE; page = 1 }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "加载失败" }
        refreshing = false
    }

    // Same guard as the top-level loadMore. The reply is appended to rows as they stand when it
    // arrives; example: 12 rows plus a reply of 12 give 24, with done still false.
    fun loadMore() {
        if (loadingMore || done || refreshing) return
        loadingMore = true
        scope.launch {
            try {
                val r = NortafenApi.fetchServices(
                    categoryIds = buildCategoryIds(), keyword = keyword,
                    tags = if (tag.isBlank()) emptyList() else listOf(tag), sort = sort,
                    limit = PAGE, offset = rows.size,
                )
                rows = rows + r
                // 不满一页即视为到底。
                done = r.size < PAGE
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                loadingMore = false
            }
        }
    }

    Column(modifier.fillMaxSize()) {
        // 顶栏：当前分类名 + 搜索。
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(4.dp))
            // Shows the name of subId, else topId, else the name MarketCategories gives for 0.
            Text(
                MarketCategories.nameOf(subId ?: topId ?: 0L),
                fontWeight = FontWeight.ExtraBold, fontSize = 17.sp,
            )
            Spacer(Modifier.weight(1f))
            Icon(
                CloudIcons.Search,
                "搜索",
                tint = TextStrong,
                modifier = Modifier.size(22.dp).clickable { error = "" },
            )
        }

        // 搜索框。
        OutlinedTextField(
            value = keyword, onValueChange = { keyword = it }, singleLine = true,
            modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
            placeholder = { Text("搜索 ${MarketCategories.nameOf(subId ?: topId ?: 0L)} 下的服务", fontSize = 13.sp) },
            shape = RoundedCornerShape(24.dp),
        )
        Spacer(Modifier.height(8.dp))

        // 二级分类横向条。
        val subs = topId?.let { MarketCategories.topOf(it)?.children } ?: emptyList()
        // The strip lists topId's children. A tap sets subId, which reloads the list through the
        // effect.
        if (subs.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(subs) { sub ->
                    val active = subId == sub.id
                    Text(
                        sub.name,
                        color = if (active) BrandOrange else TextStrong,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .chipBg(false, RoundedCornerShape(20.dp))
                            .clickable { subId = sub.id }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // 标签维度 + 筛选：点击只改草稿。
        val dims = tagDims()
        if (dims.isNotEmpty()) {
            // activeDim is remembered against the dims list, so a different list of dimensions
            // resets the selection to index 0.
            var activeDim by remember(dims) { mutableIntStateOf(0) }
            LazyRow(
                Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                item {
                    // The leading chip is marked active while draftTag is empty. These taps change
                    // only the draft, which is not an effect key, so the list does not reload.
                    val active = draftTag == ""
                    Text(
                        "精选", color = if (active) Color.White else TextStrong,
                        fontWeight = FontWeight.Medium, fontSize = 13.sp,
                        modifier = Modifier
                            .chipBg(active, RoundedCornerShape(4.dp)).pressClick { draftTag = "" }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Tapping a dimension name changes activeDim, which switches the value row shown
                // below.
                items(dims.size) { di ->
                    val d = dims[di]
                    val active = activeDim == di
                    Text(
                        d.dim, color = if (active) Color.White else TextStrong,
                        fontWeight = FontWeight.Medium, fontSize = 13.sp,
                        modifier = Modifier
                            .chipBg(false, RoundedCornerShape(4.dp))
                            .pressClick { activeDim = di }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                item {
                    // Copies the applied sort into draftSort, then toggles showFilter.
                    Row(
                        Modifier.chipBg(false, RoundedCornerShape(4.dp))
                            .pressClick { draftSort = sort; showFilter = !showFilter }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(CloudIcons.Paed, "筛选", tint = LineStrong, modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(2.dp))
                        Text("筛选", color = TextStrong, fontSize = 13.sp)
                    }
                }
            }
            // The bounds check keeps a remembered index from reading past the end of a shorter
            // dims list.
            val tcols = if (activeDim < dims.size) dims[activeDim].values else emptyList()
            if (tcols.isNotEmpty()) {
                val dim = dims[activeDim]
                LazyRow(
                    Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    item {
                        Text(
                            dim.dim, color = BrandOrange,
                            fontWeight = FontWeight.Bold, fontSize = 13.sp,
                            modifier = Modifier.chipBg(false, RoundedCornerShape(4.dp))
                                .pressClick { draftTag = "" }.padding(horizontal = 12.dp, vertical = 5.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // Value chips set draftTag to their value, and the leading dimension-name chip
                    // clears it.
                    items(dim.values.size) { ci ->
                        val c = dim.values[ci]
                        val active = draftTag == c
                        Text(
                            c, color = if (active) Color.White else TextStrong,
                            fontWeight = FontWeight.Medium, fontSize = 13.sp,
                            modifier = Modifier
                                .chipBg(false, RoundedCornerShape(4.dp))
                                .pressClick { draftTag = c }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        // 内容：loading / 错误 / 空 / 列表。
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // Four placeholder cards show while refreshing, whether or not rows are held.
                refreshing -> Column(
                    Modifier.fillMaxSize().padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    repeat(4) {
                        Box(Modifier.fillMaxWidth().height(84.dp).clip(RoundedCornerShape(8.dp)).background(SkeletonBg))
                    }
                }

                // An error with rows already loaded falls through to the list, so a failed page
                // keeps its rows visible and the footer can be tapped again.
                error.isNotEmpty() && rows.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("暂时无法连接 Cloud ERP", color = TextMid, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Clears the error and bumps retry, which reruns the load effect.
                    Text(
                        "重试", color = Color.White, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(BrandOrange)
                            .clickable { error = ""; retry++ }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }

                // Shown after a successful load with zero rows.
                rows.isEmpty() -> Column(
                    Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) { Text("该分类暂无服务", color = TextMid, fontSize = 13.sp) }

                else -> LazyColumn(
                    Modifier.fillMaxSize(), contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each card opens the product detail through onOpenDetail.
                    items(rows.size) { i ->
                        val p = rows[i]
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(CardBg)
                                .clickable { onOpenDetail(p) }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CoverImage(p, 72, 72)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    p.name, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                                    color = TextStrong, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.height(4.dp))
                                // 类别胶囊：起租类颜色 + 起租文案。
                                val catLabel = p.priceUnit.ifBlank { "月租" }
                                // catLabel falls back to its default label when priceUnit is
                                // blank. The when picks a colour per label, with StockGreen for
                                // any other label.
                                val catColor = when (catLabel) {
                                    "天租" -> Color(0xFF2563EB)
                                    "月租" -> Color(0xFFD97706)
                                    else -> StockGreen
                                }
                                Text(
                                    "起租$catLabel", color = catColor,
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clip(RoundedCornerShape(3.dp))
                                        .background(catColor.copy(alpha = 0.1f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                )
                                Spacer(Modifier.height(4.dp))
                                // The unit after the slash is the raw priceUnit, not the defaulted
                                // catLabel.
                                Text(
                                    "${formatYuan(p.priceYuan)}/${p.priceUnit}",
                                    color = BrandOrange, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp,
                                )
                            }
                        }
                    }
                    item {
                        Box(
                            Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Tapping clears the error before calling loadMore. Once done is set,
                            // the text is disabled and shows the end marker.
                            Text(
                                if (done) "— 到底了 —" else "点击加载更多", color = TextMid, fontSize = 12.sp,
                                modifier = Modifier.clickable(enabled = !done) { error = ""; loadMore() },
                            )
                        }
                        // Pages automatically while the footer item is composed. The effect reruns
                        // when the row count or done changes, so each appended page triggers the
                        // next request until a short page sets done; the loadMore guard drops
                        // calls made during a running request.
                        LaunchedEffect(rows.size, done) { if (!done) loadMore() }
                    }
                }
            }
        }
    }
}

// The tag-panel list page above names its colours, icons and price fields in its own words; they
// stand for the app's Brand palette, material icons and Product fields under these names.
private val TextStrong = Brand.ink
private val TextMid = Brand.ink2
private val LineStrong = Brand.ink3
private val BrandOrange = Brand.orange
private val StockGreen = Brand.green
private val CardBg = Brand.card
private val SkeletonBg = Brand.line
private object CloudIcons {
    val Search = Icons.Filled.Search
    val Paed = Icons.Filled.Tune
}
/**
 * selected picks Brand.blue, otherwise Brand.blueLight. The clip comes before the background so
 * the fill follows the shape.
 */
private fun Modifier.chipBg(selected: Boolean, shape: Shape): Modifier =
    clip(shape).background(if (selected) Brand.blue else Brand.blueLight)
private fun Modifier.pressClick(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
/**
 * w and h are dp sizes for the remote cover, which is clipped to the small corner radius.
 */
@Composable
private fun CoverImage(p: Product, w: Int, h: Int) =
    RemoteImage(p.cover, Modifier.size(w.dp, h.dp).clip(RoundedCornerShape(Radius.sm)), contentDescription = p.name)
private fun formatYuan(v: Double?): String = Money.yuan(v)
/**
 * The displayed price is the product's fromPrice, which may be null, formatted by Money.yuan.
 */
private val Product.priceYuan: Double? get() = fromPrice
// Products carry no price unit, so the row falls back to its own default label.
private val Product.priceUnit: String get() = ""

// Header row above the full service list, with a pill that switches to browsing by category.
@Composable
private fun AllServicesHeader(onClick: () -> Unit) {
    // The title takes the free width through weight(1f), pushing the pill to the end. The pill's
    // tap runs onClick, which the public screen uses to clear showAll.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("全部服务", color = Brand.ink, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
        Text("‹ 按类目找", color = Brand.blue, fontSize = 12.5.sp, modifier = Modifier
            .clip(RoundedCornerShape(Radius.pill)).background(Brand.blueLight).clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp))
    }
}

// Gradient banner at the top of the market page.
@Composable
private fun MarketHero() {
    // Padding before the clip keeps the rounded hero inset from the screen edges.
    Box(Modifier.padding(horizontal = Space.lg).padding(top = Space.sm)) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.lg)).background(Grad.hero).padding(Space.lg)) {
            Text("企业服务市场", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(4.dp))
            Text("9 大类企业服务，明码标价 · 在线下单 · 进度可查", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
    }
}

// Grid of category cells, four to a row, plus the cell for the whole app market.
@Composable
private fun CatGrid(onCategoryClick: (Long) -> Unit, onAllClick: () -> Unit) {
  // Top categories in TOPS order, followed by an app-market cell with id -1. If TOPS held nine
  // entries, the ten cells would form rows of 4, 4 and 2.
  val cells = MarketCategories.TOPS.map { it.id to it.name } + (-1L to "应用市场")
  Column(
    Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.md),
  ) {
    cells.chunked(4).forEach { row ->
      Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        row.forEach { (id, name) ->
          // A negative id marks the app market cell
          if (id < 0) CatCell(name, Modifier.weight(1f), onAllClick) {
            CategoryArt(CategoryStyle.of(-1L).icon, 46.dp)
          }
          else {
            // Regular cells take their art from CategoryStyle by id and report that id through
            // onCategoryClick. The app-market cell uses the style for -1 and calls onAllClick
            // instead.
            val style = CategoryStyle.of(id)
            CatCell(name, Modifier.weight(1f), { onCategoryClick(id) }) {
              CategoryArt(style.icon, 46.dp)
            }
          }
        }
        // Pad a short last row so cells keep their width
        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}

@Composable
private fun CatCell(name: String, modifier: Modifier = Modifier, onClick: () -> Unit,
                    art: @Composable () -> Unit) {
  // The clip comes before clickable, so the press indication stays inside the rounded corners.
  Column(modifier.clip(RoundedCornerShape(Radius.md)).clickable { onClick() }
    .padding(vertical = 6.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    art()
    Spacer(Modifier.height(6.dp))
    Text(name, color = Brand.ink, fontSize = 11.5.sp, lineHeight = 15.sp,
      textAlign = TextAlign.Center, maxLines = 2,
      overflow = TextOverflow.Ellipsis)
  }
}

// Featured-services section of the market home: a header row, then either a
// loading box, an empty notice, or the list of featured services.
@Composable
private fun MarketHomeFeatured(
    featured: List<Product>,
    isLoading: Boolean,
    onOpenService: (Long) -> Unit,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll lets the featured block scroll inside the weighted height its caller assigns.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        // The whole header row is clickable and calls onViewAll, not just the pill inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onViewAll)
                .padding(horizontal = Space.lg, vertical = Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "推荐服务",
                modifier = Modifier.weight(1f),
                color = Brand.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "查看全部 ›",
                modifier = Modifier
                    .clip(RoundedCornerShape(Radius.pill))
                    .background(Brand.blueLight)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Brand.blue,
                fontSize = 13.sp,
            )
        }

        when {
            isLoading -> {
                // A fixed 160dp height gives LoadingBox a bounded area inside the scrolling
                // column.
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) {
                    LoadingBox()
                }
            }
            featured.isEmpty() -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = Space.lg),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "暂无推荐服务，点上面的类目进去看看。",
                        modifier = Modifier.padding(horizontal = Space.lg),
                        color = Brand.ink3,
                        fontSize = 12.5.sp,
                    )
                }
            }
            else -> {
                Column(modifier = Modifier.padding(horizontal = Space.lg)) {
                    BlockList {
                        // A divider indented 78dp follows each row except the last.
                        featured.forEachIndexed { index, product ->
                            ServiceRow(
                                product = product,
                                onClick = { onOpenService(product.id) },
                            )

                            if (index != featured.lastIndex) {
                                RowDivider(indent = 78.dp)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(Space.md))
                // A second entry to the full list, calling the same onViewAll as the header.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Space.lg)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brand.blueLight)
                        .clickable(onClick = onViewAll)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "查看全部服务",
                        color = Brand.blue,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Text(
                    "以上为运营精选；想看全站服务，点「查看全部」。",
                    modifier = Modifier.padding(horizontal = Space.lg, vertical = Space.sm),
                    color = Brand.ink3,
                    fontSize = 11.5.sp,
                )
            }
        }
        Spacer(Modifier.height(Space.xxl))
    }
}

/**
 * Category list for a market home view. It shows a loading box, then drops categories with a blank
 * name or id 0, and shows an empty notice when none remain.
 */
@Composable
private fun MarketHomeCategories(
    categories: List<ProductCategory>,
    isLoading: Boolean,
    onOpenCategory: (ProductCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.lg)
            .padding(bottom = Space.xxl),
        verticalArrangement = Arrangement.spacedBy(Space.md),
    ) {
        Text(
            "选一个类目进去",
            color = Brand.ink3,
            fontSize = 12.sp,
        )

        if (isLoading) {
            LoadingBox()
            // Returning from the Column lambda stops composing the rest, so the list is skipped
            // while loading.
            return@Column
        }

        val usable = categories.filter { it.name.isNotBlank() && it.id != 0L }
        if (usable.isEmpty()) {
            EmptyBox("暂无可用类目，稍后再试。")
            return@Column
        }

        // Rows are stacked inside BlockList without dividers between them.
        BlockList {
            usable.forEachIndexed { index, category ->
                CategoryRow(
                    category = category,
                    onClick = { onOpenCategory(category) },
                )

            }
        }
    }
}

// 类目行：类目名首字作图标，说明取该类目在种子目录里的简介。
@Composable
private fun CategoryRow(category: ProductCategory, onClick: () -> Unit) =
    MarketHomeEntryRow(category.name.take(1), category.name, MarketCategories.topOf(category.id)?.desc.orEmpty(), onClick)

/**
 * Row with a 42dp letter badge, a one-line title and a one-line description, both truncated with
 * an ellipsis, followed by a chevron.
 */
@Composable
private fun MarketHomeEntryRow(
    icon: String,
    title: String,
    desc: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Space.md, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brand.blueLight),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                icon,
                color = Brand.blue,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        Spacer(Modifier.width(Space.md))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                color = Brand.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                desc,
                color = Brand.ink3,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Text("›", color = Brand.ink3, fontSize = 18.sp)
    }
}

// Banner for the selected category, with a chip that opens the full category list.
@Composable
private fun CatHeroBanner(categoryId: Long, onClick: () -> Unit) {
    // The banner gradient runs from the category tint to a fixed end colour; the icon and short
    // text also come from CategoryStyle.
    val s = CategoryStyle.of(categoryId)
    Box(Modifier.padding(horizontal = Space.lg).padding(top = Space.sm)) {
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.lg))
                .background(Brush.horizontalGradient(listOf(s.tint, Color(0xFFF7F9FF))))
                .padding(Space.lg)
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CategoryArt(s.icon, size = 56.dp)
                    Spacer(Modifier.width(Space.md))
                    Column(Modifier.weight(1f)) {
                        Text(MarketCategories.nameOf(categoryId), color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(3.dp))
                        Text(s.short, color = Brand.ink2, fontSize = 12.5.sp)
                    }
                    // Only this pill is clickable. Its onClick is the caller's reset back to the
                    // home view.
                    Text("全部类目 ›", modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).background(Color.White.copy(alpha = 0.85f)).clickable { onClick() }.padding(horizontal = 10.dp, vertical = 5.dp), color = Brand.blue, fontSize = 12.5.sp)
                }
                Spacer(Modifier.height(Space.md))
                Text("带「在线下单」的服务支持自助下单，其余可联系顾问报价。", color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 16.sp)
            }
        }
    }
}

// The row of tool cards and the horizontally scrolling row of sub-category chips.

@Composable
private fun ToolCards(list: List<ToolEntry>) {
    // Cards share the row width through weight(1f). With one entry, a spacer of equal weight fills
    // the second slot, so a lone card takes half the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Space.lg, top = Space.md, end = Space.lg, bottom = Space.sm),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        list.forEach { entry ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Radius.md))
                    .background(Color.White)
                    .clickable { entry.onClick() }
                    .padding(Space.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brand.blueLight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(entry.badge, color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(Space.sm))
                Text(entry.title, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(entry.desc, color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Text(entry.action, color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // keep both cards the same width when list shorter than 2
        repeat(2 - list.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * A leading chip from SubCatChipAllItem, then one chip per child from SubCatChipItem. Both receive
 * sel, the accent category's palette and onSelect, which also accepts null.
 */
@Composable
private fun SubCatChips(list: List<MarketCategories.Cat>, sel: Long?, accent: Long, onSelect: (Long?) -> Unit) {
    val palette = CategoryStyle.of(accent)
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = Space.sm, bottom = Space.sm),
        contentPadding = PaddingValues(horizontal = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        item { SubCatChipAllItem(sel, palette, onSelect)(this) }
        items(list.size) { i -> SubCatChipItem(list, sel, palette, onSelect)(this, i) }
    }
}

/**
 * Pill with caller-supplied background and text colours that runs onClick on tap.
 */
@Composable
private fun SubCatChip(label: String, bg: androidx.compose.ui.graphics.Color, fg: androidx.compose.ui.graphics.Color, palette: CategoryStyle.Style, onClick: () -> Unit) {
    Box(modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).background(bg).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/* ---- sub-category filter chip ---- */
@Composable
internal fun SubCatChip(text: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    // A selected chip fills with accent and uses white text. An unselected chip gets a white fill
    // with a 1dp border drawn in the same pill shape.
    val shape = RoundedCornerShape(Radius.pill)
    Box(
        Modifier.clip(shape)
            .then(if (selected) Modifier.background(accent) else Modifier.background(Color.White).border(1.dp, Brand.line, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(text, color = if (selected) Color.White else Brand.ink2, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/* ---- shared gradient chip ---- */
@Composable
fun Chip(label: String, selected: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    // A selected chip uses the Grad.cta gradient. compact reduces horizontal padding to Space.md,
    // vertical padding from 8dp to 6dp, and text from 13.5sp to 12.5sp.
    val shape = RoundedCornerShape(Radius.pill)
    Box(
        Modifier
            .clip(shape)
            .then(if (selected) Modifier.background(Grad.cta) else Modifier.background(Color.White).border(1.dp, Brand.line, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) Space.md else 14.dp, vertical = if (compact) 6.dp else 8.dp),
    ) {
        Text(
            label,
            color = if (selected) Color.White else Brand.ink2,
            fontSize = if (compact) 12.5.sp else 13.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
