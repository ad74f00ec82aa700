package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.data.Product
import kotlinx.coroutines.launch

/**
 * 分类 / 标签 列表页。
 *
 * 数据一律走后端过滤（[NortafenApi.fetchServices] 的 categoryIds / tags）。
 */
@Composable
fun MarketScreen(
    modifier: Modifier = Modifier,
    initialTag: String = "",
    onOpenDetail: (Product) -> Unit,
) {
    // Tied to this composition, so page loads launched here are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // 当前选中的一级 / 二级分类 id。
    var topId by remember { mutableStateOf<Long?>(null) }
    var subId by remember { mutableStateOf<Long?>(null) }
    // keyword is an effect key, so each keystroke restarts the search and cancels the previous
    // request.
    var keyword by remember { mutableStateOf("") }
    // 已生效的标签筛选值（带给后端精确匹配）。
    var tag by remember { mutableStateOf(initialTag) }
    var sort by remember { mutableStateOf("default") }
    // 标签/排序面板的草稿。
    var draftTag by remember { mutableStateOf(initialTag) }
    var draftSort by remember { mutableStateOf("default") }

    var rows by remember { mutableStateOf<List<Product>>(emptyList()) }
    // Starts true so the skeleton shows before the first fetch finishes.
    var refreshing by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    // Reset to 1 by every fresh fetch. Paging itself uses the row count.
    var page by remember { mutableStateOf(1) }
    var error by remember { mutableStateOf("") }
    // 标签/排序筛选面板开合。
    var showFilter by remember { mutableStateOf(false) }

    // 后端 categoryIds：优先二级，其次一级，取该分类的整棵子树。
    fun buildCategoryIds(): List<Long> {
        // A subcategory takes precedence over its top category. With neither set, no category
        // filter is sent.
        val leaf = subId ?: topId ?: return emptyList()
        // Returns a non-empty list so an unknown id is not confused with the empty "no category"
        // result above.
        if (!MarketCategories.exists(leaf)) return listOf(-1L) // 未知分类用占位 id
        return MarketCategories.subtreeOf(leaf)
    }

    // 当前叶子分类的标签维度；只展示取值 ≥2 个的维度。
    fun tagDims(): List<MarketCategories.TagDim> {
        val leaf = subId ?: topId ?: return emptyList()
        return MarketCategories.tagsOf(leaf).filter { it.values.size >= 2 }
    }

    // Changing any of these five keys cancels the running fetch and starts a fresh first page. The
    // draft tag and draft sort are not keys, so panel edits do not refetch until copied into tag
    // or sort.
    LaunchedEffect(topId, subId, keyword, tag, sort) {
        refreshing = true; error = ""
        runCatching {
            NortafenApi.fetchServices(
                categoryIds = buildCategoryIds(), keyword = keyword,
                tags = if (tag.isBlank()) emptyList() else listOf(tag), sort = sort,
            )
        }.onSuccess { rows = it; done = it.size < 12; page = 1 }
            .onFailure { error = it.message ?: "加载失败" }
        // Runs after both success and failure, so the skeleton never sticks.
        refreshing = false
    }

    fun loadMore() {
        // Only one page request at a time. No paging after a short page, and nothing is appended
        // while a reset fetch is in flight.
        if (loadingMore || done || refreshing) return
        loadingMore = true
        scope.launch {
            try {
                // The offset is the number of rows already held, not the page counter. With 24
                // rows, the next request asks for 12 rows from offset 24.
                val r = NortafenApi.fetchServices(
                    categoryIds = buildCategoryIds(), keyword = keyword,
                    tags = if (tag.isBlank()) emptyList() else listOf(tag), sort = sort,
                    limit = 12, offset = rows.size,
                )
                rows = rows + r
                // 不满一页即视为到底。
                done = r.size < 12
            } catch (e: Exception) {
                // The error is recorded, but rows that are already loaded stay on screen, because
                // the error view needs an empty list.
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
            Text(
                MarketCategories.nameOf(subId ?: topId),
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
            placeholder = { Text("搜索 ${MarketCategories.nameOf(subId ?: topId)} 下的服务", fontSize = 13.sp) },
            shape = RoundedCornerShape(24.dp),
        )
        Spacer(Modifier.height(8.dp))

        // 二级分类横向条。
        val subs = topId?.let { MarketCategories.topOf(it)?.children } ?: emptyList()
        // The strip appears only when a top category is chosen and it has children.
        if (subs.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Selecting a subcategory changes the leaf, which changes both the category filter
                // and the tag dimensions.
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
            // Keyed on dims, so the selected dimension goes back to the first one whenever the
            // dimension list changes.
            var activeDim by remember(dims) { mutableIntStateOf(0) }
            LazyRow(
                Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                item {
                    // "精选" means no tag. Clearing the draft here does not refetch, since only the
                    // applied tag is an effect key.
                    val active = draftTag == ""
                    Text(
                        "精选", color = if (active) Color.White else TextStrong,
                        fontWeight = FontWeight.Medium, fontSize = 13.sp,
                        modifier = Modifier
                            .chipBg(false, RoundedCornerShape(4.dp)).pressClick { draftTag = "" }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                }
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
            // The index is checked before use, so an out-of-range index shows no value row instead
            // of throwing.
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
                    items(dim.values.size) { ci ->
                        val c = dim.values[ci]
                        // A value is highlighted only on an exact string match with the draft tag.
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
            // Branch order matters. The skeleton wins while refreshing so stale rows are hidden,
            // and the error view only replaces an empty list.
            when {
                refreshing -> Column(
                    Modifier.fillMaxSize().padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Four fixed-height placeholder cards stand in for rows while loading.
                    repeat(4) {
                        Box(Modifier.fillMaxWidth().height(84.dp).clip(RoundedCornerShape(8.dp)).background(SkeletonBg))
                    }
                }

                error.isNotEmpty() && rows.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("暂时无法连接 Cloud ERP", color = TextMid, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "重试", color = Color.White, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(BrandOrange)
                            .clickable { error = "" }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }

                rows.isEmpty() -> Column(
                    Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) { Text("该分类暂无服务", color = TextMid, fontSize = 13.sp) }

                else -> LazyColumn(
                    Modifier.fillMaxSize(), contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are addressed by index, and each click passes that row's product.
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
                            Text(if (done) "— 到底了 —" else "点击加载更多", color = TextMid, fontSize = 12.sp)
                        }
                        // This effect runs once the footer is composed, which in a lazy list means
                        // scrolled into view. It runs again whenever the row count or done
                        // changes, so the next page loads on its own while the user stays at the
                        // bottom. The guard in loadMore stops duplicate requests.
                        LaunchedEffect(rows.size, done) { if (!done) loadMore() }
                    }
                }
            }
        }
    }
}
