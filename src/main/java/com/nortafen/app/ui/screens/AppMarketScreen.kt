/*
 * Shows the app marketplace in two scenes kept in local state. The home scene lists top-level
 * categories; choosing one opens a split view with a category rail and a paged list of plugin
 * products from NortafenApi. A LaunchedEffect keyed on scene, category and a retry counter loads
 * the first page. Later pages come from loadMore, which appends only if the list was not replaced
 * in the meantime. Back in the list scene returns to the home scene before leaving the screen.
 */
package com.nortafen.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.AppCategories
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Product
import com.nortafen.app.ui.components.CategoryCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.ServiceListItem
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Page size; a page shorter than this marks the end of the list.
 */
private const val APP_PAGE = 20

/**
 * 应用市场：首屏按一级类目（[SideCat]）分区，点进某类后左侧类目栏、右侧该类应用（插件产品）列表，
 * 可加载更多；点应用进详情，找不到合适的可发布需求。
 */
@Composable
fun AppMarketScreen(
    onBack: () -> Unit,
    onOpenService: (Long) -> Unit,
    onOpenDemandPost: () -> Unit,
) {
    // Built once per screen; first() below throws if TOPS is empty.
    val cats = remember { AppCategories.TOPS.map { SideCat(it.name, it.desc, it.id) } }
    var scene by remember { mutableStateOf(AppScene.HOME) }
    var cat by remember { mutableStateOf(cats.first()) }
    var rows by remember { mutableStateOf(emptyList<Product>()) }
    var loading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Incrementing this from the error box reruns the first-page effect.
    var reloadKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // 进入列表或切换类目（或重试）时从第一页拉取该类目整棵子树下的应用。
    LaunchedEffect(scene, cat, reloadKey) {
        // The home scene fetches nothing and leaves rows as they are.
        if (scene != AppScene.LIST) return@LaunchedEffect
        // Rows are cleared up front, so the previous category's apps never show under the new
        // title.
        loading = true; error = ""; done = false; rows = emptyList()
        try {
            // The whole subtree is requested, so apps filed under child categories appear under
            // their top category.
            val list = NortafenApi.fetchServices(categoryIds = AppCategories.subtreeOf(cat.catId), plugin = true, limit = APP_PAGE)
            // Example: 20 results leave done false; 13 set it true.
            rows = list; done = list.size < APP_PAGE
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { if (isActive) loading = false }
    }

    fun loadMore() {
        // Ignored while either load runs or after the last page.
        if (loadingMore || done || loading) return
        loadingMore = true
        // The current list is kept by identity to detect a reset later.
        val base = rows
        scope.launch {
            try {
                // Example: with 20 rows loaded, the next request uses offset 20 and asks for rows
                // 20 to 39.
                val more = NortafenApi.fetchServices(categoryIds = AppCategories.subtreeOf(cat.catId), plugin = true, limit = APP_PAGE, offset = base.size)
                // If the effect has replaced rows (new category or retry), this page is discarded
                // instead of being mixed in.
                if (rows === base) { rows = base + more; done = more.size < APP_PAGE }
            } catch (e: Exception) { if (rows === base) error = e.message ?: "加载失败" }
            finally { loadingMore = false }
        }
    }

    // 列表态返回先回到类目首屏。
    BackHandler(enabled = scene == AppScene.LIST) { scene = AppScene.HOME }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        // The top bar's back mirrors BackHandler: from the list it returns home, otherwise it
        // leaves the screen.
        CyTopBar(
            if (scene == AppScene.LIST) cat.title else "应用市场",
            onBack = { if (scene == AppScene.LIST) scene = AppScene.HOME else onBack() },
        ) {
            Text(
                "发布需求",
                Modifier.clickable(onClick = onOpenDemandPost).padding(horizontal = 12.dp, vertical = 8.dp),
                color = Brand.blue,
                fontSize = 13.sp,
            )
        }
        when (scene) {
            AppScene.HOME -> LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(Space.md),
            ) {
                item {
                    Text(
                        AppCategories.LEAD,
                        Modifier.padding(horizontal = Space.lg),
                        color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp,
                    )
                }
                items(cats.size) { i ->
                    val c = cats[i]
                    // Setting both cat and scene restarts the keyed effect, which fetches the
                    // chosen category.
                    CategoryCard(c.title, c.desc, { cat = c; scene = AppScene.LIST }, Modifier.padding(horizontal = Space.lg).fillMaxWidth())
                }
                item { Spacer(Modifier.height(Space.xl)) }
            }
            AppScene.LIST -> Row(Modifier.fillMaxSize()) {
                // 左侧类目栏：当前类目白底蓝字。
                Column(Modifier.width(96.dp).fillMaxHeight().background(Color(0xFFF2F4F9))) {
                    cats.forEach { c ->
                        val on = c == cat
                        Text(
                            c.title,
                            Modifier.fillMaxWidth()
                                .background(if (on) Color.White else Color.Transparent)
                                .clickable { cat = c }
                                .padding(horizontal = Space.md, vertical = 14.dp),
                            color = if (on) Brand.blue else Brand.ink2,
                            fontSize = 13.sp,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Loading is checked first, then error, then empty, so a stale error never
                    // hides a load in progress.
                    when {
                        loading -> LoadingBox()
                        error.isNotBlank() -> ErrorBox(error) { reloadKey++ }
                        rows.isEmpty() -> EmptyBox(
                            "这个类目下暂时没有应用",
                            "把想要的功能写成需求，顾问帮你找现成应用或评估定制。",
                            "发布需求",
                            onOpenDemandPost,
                        )
                        else -> LazyColumn(Modifier.fillMaxSize().padding(top = Space.sm)) {
                            items(rows.size) { i ->
                                val p = rows[i]
                                ServiceListItem(p, { onOpenService(p.id) }, isFirst = i == 0, isLast = i == rows.lastIndex, showCategory = false)
                            }
                            // The footer calls loadMore, whose guard blocks overlapping and
                            // finished loads.
                            item { LoadMoreFooter(done = done, loading = loadingMore) { loadMore() } }
                        }
                    }
                }
            }
        }
    }
}
