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
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.InlineSearchBar
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PageTopBar
import com.nortafen.app.ui.theme.Space

private const val PAGE = 12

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
    // An id counts as second-level only when its alias is not a top category and has a known
    // parent; an unknown id is kept as the top id as is.
    val isChild = alias0 != null && MarketCategories.TOPS.none { it.id == alias0 } &&
        MarketCategories.topIdOf(alias0) != null
    // remember has no keys, so the initial top and sub ids are worked out once; later changes to
    // categoryId or subCategoryId do not reach this state.
    val topId = remember { mutableStateOf(if (isChild) MarketCategories.topIdOf(alias0!!) else alias0) }
    val subId = remember { mutableStateOf(if (isChild) alias0 else subCategoryId?.let { MarketCategories.aliasOf(it) }) }
    val keywordState = remember { mutableStateOf(keyword) }
    // Holds the typed text, while keywordState holds the submitted keyword that the fetch reads.
    val inputKeyword = remember { mutableStateOf(keyword) }
    // 预填了初始关键字就默认展开搜索框。
    val searchVisible = remember { mutableStateOf(keyword.isNotBlank()) }
    val sort = remember { mutableStateOf("featured") } // 一级页面用 chip 切排序（推荐/价格/最快）
    // dim 是当前选中的标签维度，tag 是选中的标签值；切一级/二级时重置。
    val dim = remember { mutableStateOf("") }
    val tag = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(emptyList<Product>()) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    // A counter that only increments; bumping it restarts the fetch effects, which matters because
    // keywordState is not one of their keys.
    val reload = remember { mutableStateOf(0) }
    // 首页精选
    val featured = remember { mutableStateOf(emptyList<Product>()) }
    val featuredLoading = remember { mutableStateOf(true) }
    val showAll = remember { mutableStateOf(false) } // 推荐区「更多」→ 开启全量浏览（无锁定分类）
    // 首页推荐区：一级不限 + 无锁定分类 + 非全量浏览
    val showFeatured = topId.value == null && lockedCategoryId == null && !showAll.value
    val scope = rememberCoroutineScope()
    // 切一级/二级时：标签维度默认选第一个，选中的标签清空。
    LaunchedEffect(topId.value, subId.value) {
        // If a tag was selected, clearing it changes a key of the fetch effect below, so that
        // fetch restarts with no tag.
        dim.value = tagDims(subId, topId).firstOrNull()?.dim ?: ""
        tag.value = ""
    }
    // 拉取服务：锁定分类页 / 进到一级/二级 / 全量浏览才拉；首页推荐区不拉。
    LaunchedEffect(topId.value, subId.value, sort.value, tag.value, reload.value, showAll.value) {
        // Same condition as showFeatured; loading is cleared so the list area never stays in the
        // loading state on the home view.
        if (topId.value == null && lockedCategoryId == null && !showAll.value) {
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        error.value = ""
        done.value = false
        // Old rows are dropped before the request, so results for the previous filters never show
        // under the new ones.
        rows.value = emptyList()
        try {
            // 已选标签作为 query 传给接口；不限（空串）传空列表。
            val queries = if (tag.value.isBlank()) emptyList() else listOf(tag.value)
            val got = NortafenApi.fetchServices(
                categoryIds = categoryIds(subId, topId),
                keyword = keywordState.value,
                tags = queries,
                sort = sort.value,
                limit = PAGE,
                offset = 0,
            )
            rows.value = got
            // A short first page means there is no more; exactly 12 rows leaves done false, so one
            // more page may be requested and come back empty.
            done.value = got.size < PAGE
        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic network error text.
            error.value = e.message ?: "网络异常"
        } finally {
            loading.value = false
        }
    }
    // 首页推荐区数据：进入一级不限（首页）时拉一次；点进分类 / 切换「更多」时跳过。
    LaunchedEffect(topId.value, showAll.value, reload.value) {
        if (topId.value != null || lockedCategoryId != null || showAll.value) return@LaunchedEffect
        featuredLoading.value = true
        // Failures become an empty list, so the featured area shows no error and no retry, only
        // the reload counter.
        val got = runCatching { NortafenApi.fetchFeatured(6) }.getOrElse { emptyList() }
        featured.value = got
        featuredLoading.value = false
    }

    Column(modifier = Modifier.fillMaxSize().background(PageBg)) {
        // 展开时显示搜索框，否则显示标题栏。
        if (searchVisible.value) {
            InlineSearchBar(
                inputKeyword.value,
                { inputKeyword.value = it },
                {
                    searchVisible.value = false
                    // 收起时若之前搜过，清掉关键字回到推荐（而非卡在上次搜索上）。
                    if (keywordState.value.isNotBlank() || inputKeyword.value.isNotBlank()) {
                        inputKeyword.value = ""
                        keywordState.value = ""
                        // keywordState is not an effect key, so the reload bump is what triggers
                        // the refetch after clearing.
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
            PageTopBar(
                title = "服务市场",
                onBack = onBack,
                onSearch = { searchVisible.value = true },
            ) {
                MarketScreenTopBarContent(keywordState, inputKeyword, reload)
            }
        }

        // 品牌 hero + 一级分类宫格。位于搜索 header 与二级 chip 之间；锁定分类页不显示。
        if (lockedCategoryId == null) {
            // 进入一级分类 → Hero 横幅，关闭后回总入口。
            val heroTop = topId.value
            if (heroTop != null) {
                // Clearing top, sub and showAll together returns to the featured home view.
                CatHeroBanner(heroTop) {
                    topId.value = null
                    subId.value = null
                    showAll.value = false
                }
            } else if (showAll.value) {
                // 全量浏览 → 带返回首页的页头
                AllServicesHeader(onClick = { showAll.value = false })
            } else {
                MarketHero()
                CatGrid(onCategoryClick, onAllClick)
            }
        }

        // 519 顶部置顶「专利年费试算」工具卡。
        if (topId.value == 519L) {
            // Shown only for topId 519; a locked category with the same id does not show it.
            ToolCards(
                listOf(
                    ToolEntry("专", "专利年费试算", "按类型 / 年限 / 减免比例估年费", "去试算 ›", onToolClick),
                ),
            )
        }

        // 二级分类 chip 切换（有二级的分类才显示）
        val activeTop = topId.value ?: lockedCategoryId
        // Falls back to the locked category, so locked pages still get their sub-category chips.
        val children = activeTop?.let { MarketCategories.topOf(it)?.children } ?: emptyList()
        if (children.isNotEmpty()) {
            // activeTop is non-null here because children is empty whenever it is null.
            SubCatChips(
                children = children,
                subId = subId.value,
                topId = activeTop!!,
                onSelect = { subId.value = it },
            )
        }

        // 二级标签：选中维度的标签行；维度不止一个时再显示维度切换条。
        val tagGroups = tagDims(subId, topId)
        if (tagGroups.isNotEmpty()) {
            // Falls back to the first group when dim no longer matches, for example before the
            // reset effect has run after a category change.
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
                    tagGroups.forEach { g ->
                        Chip(g.dim, g.dim == activeGroup.dim, enabled = true) {
                            dim.value = g.dim
                            // A tag from the previous dimension would not match the new row, so it
                            // is cleared.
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
                // These sort strings are sent to fetchServices unchanged.
                Chip("推荐", sort.value == "featured", enabled = true) { sort.value = "featured" }
                Chip("价格最低", sort.value == "price", enabled = true) { sort.value = "price" }
                Chip("最快交付", sort.value == "fast", enabled = true) { sort.value = "fast" }
            }
        }

        // 列表渲染：首页 → 推荐区；其余 → 服务列表（分类 / 锁定分类 / 全量浏览 / 搜索）。
        if (showFeatured) {
            MarketHomeFeatured(
                products = featured.value,
                loading = featuredLoading.value,
                onOpenService = onOpenService,
                onMore = { showAll.value = true },
                modifier = Modifier.weight(1f),
            )
        } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                loading.value -> LoadingBox()
                // Retry bumps reload, which reruns the fetch effect with the same filters.
                error.value.isNotBlank() -> ErrorBox(error.value) { reload.value += 1 }
                rows.value.isEmpty() -> EmptyBox(
                    "没有找到相关服务",
                    if (keywordState.value.isBlank()) "换个类目看看，或联系顾问帮你选型。" else "试试别的关键词，或联系顾问。",
                )
                else -> {
                    // Cached only on scope and onOpenService; the state holders themselves are
                    // passed in, so the content reads current values when it runs instead of
                    // values captured here.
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

private val PageBg = Color(0xFFF4F6FB)

// 标签行内容：「不限」+ 当前维度下的各个标签。
private fun tagRowContent(group: MarketCategories.TagDim, tag: MutableState<String>, scope: LazyListScope) {
    scope.item {
        // A blank tag means no filter and is sent as an empty query list.
        Chip("不限", tag.value.isBlank(), enabled = true) { tag.value = "" }
    }
    // Each tag string is its own item key, so tags within one group must be unique; LazyRow
    // rejects duplicate keys.
    scope.items(group.items, key = { it }) { item ->
        Chip(item, tag.value == item, enabled = true) { tag.value = item }
    }
}
