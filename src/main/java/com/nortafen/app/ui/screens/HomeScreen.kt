/*
 * Builds the scrollable home screen for whichever HomeModule is selected, and draws the pieces
 * that fill it. buildHomeItems returns a LazyListScope builder; every MutableState it gets is read
 * through the small getters only when that builder runs, not when buildHomeItems is called. The
 * module picks the blocks: a top header, then a HOME, SOLUTIONS or remaining-module body, and
 * always a bottom spacer. Inside each body, loading, error, empty and result states are checked in
 * a fixed order. loadHomeExtras fills four of those holders from separate coroutines. The private
 * composables below are what each list item draws.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.HomeSlide
import com.nortafen.app.data.HomeSlideCategory
import com.nortafen.app.data.Product
import com.nortafen.app.data.SolutionHit
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.theme.Type
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.ui.graphics.Brush
import com.nortafen.app.ui.components.BannerCarousel
import com.nortafen.app.ui.components.BlockList
import com.nortafen.app.ui.components.HomeBannerSlide
import com.nortafen.app.ui.components.RowDivider
import com.nortafen.app.ui.components.SearchIconButton
import com.nortafen.app.ui.theme.Grad
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.AppCategories
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.components.ServiceCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This excerpt of the home screen file holds the state readers and writers,
// the module tap handler, the product click wrappers, and the builder that
// fills the home lazy list.

// Market taps reuse the home action.
private fun onModuleTap(
    moduleState: androidx.compose.runtime.MutableState<HomeModule>,
    onHomeOrMarket: () -> Unit,
    onProducts: () -> Unit,
    onSolutions: () -> Unit,
    onAi: () -> Unit,
) {
    // The module is read when the tap happens, not when the handler was set up, so the callback
    // always matches the tab selected at that moment.
    when (moduleState.value) {
        HomeModule.HOME -> onHomeOrMarket()
        HomeModule.PRODUCTS -> onProducts()
        HomeModule.SOLUTIONS -> onSolutions()
        HomeModule.MARKET -> onHomeOrMarket()
        HomeModule.AI -> onAi()
    }
}

/**
 * Each reader returns the holder's current value. Called inside composition or a lazy item, the
 * read makes that caller follow later writes to the same holder.
 */
private fun productsOf(state: androidx.compose.runtime.MutableState<List<Product>>): List<Product> = state.value
private fun solutionsOf(state: androidx.compose.runtime.MutableState<List<SolutionHit>>): List<SolutionHit> = state.value
private fun casesOf(state: androidx.compose.runtime.MutableState<List<CaseHit>>): List<CaseHit> = state.value
private fun flagOf(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
/**
 * The write replaces the value that flagOf returns on its next call, for example when the builder
 * decides whether to show the loading item.
 */
private fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun textOf(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun intOf(state: androidx.compose.runtime.MutableState<Int>): Int = state.value
/**
 * Holds the integer that travels with a non-blank error text into the error item.
 */
private fun setInt(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun todoCountsOf(state: androidx.compose.runtime.MutableState<NortafenApi.TodoCounts>): NortafenApi.TodoCounts = state.value

/**
 * buildHomeItems calls this separately before each block instead of keeping one local copy.
 */
private fun moduleOf(state: androidx.compose.runtime.MutableState<HomeModule>): HomeModule = state.value

/**
 * Feeds the result branch for modules other than HOME, SOLUTIONS and PRODUCTS; an empty list there
 * shows EmptyModuleCard.
 */
private fun relatedProductsOf(state: androidx.compose.runtime.MutableState<List<Product>>): List<Product> = state.value
private fun relatedSolutionsOf(state: androidx.compose.runtime.MutableState<List<SolutionHit>>): List<SolutionHit> = state.value

/**
 * Same read as flagOf, applied to the second loading flag used by the SOLUTIONS and
 * remaining-module bodies.
 */
private fun otherFlagOf(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setOtherFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Reads both the second error text and the case selection text, since both are String holders.
 */
private fun otherTextOf(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun otherIntOf(state: androidx.compose.runtime.MutableState<Int>): Int = state.value
private fun setOtherInt(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}
/**
 * Returns the slide map that loadHomeExtras replaces whenever a slide load succeeds.
 */
private fun categoryMapOf(state: androidx.compose.runtime.MutableState<Map<HomeSlideCategory, List<HomeSlide>>>): Map<HomeSlideCategory, List<HomeSlide>> =
    state.value

private fun searchTextOf(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun queryTextOf(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * The caller passes the returned lambda as lazy list content. For example, with MARKET selected it
 * emits ModuleProductStrip, then HomeModuleHeader, then HomeCategoryRow, then one of loading,
 * error, EmptyModuleCard or the result list, and finally BottomSpacer. With HOME selected it emits
 * the header, tabs, optional carousel and the whole home body, and skips both of the other bodies.
 */
internal fun buildHomeItems(
    products: List<HomeBannerSlide>,
    solutionProducts: List<String>,
    solutionHits: List<SolutionHit>,
    caseHits: List<String>,
    moduleState: androidx.compose.runtime.MutableState<HomeModule>,
    onProductClick: (String) -> Unit,
    onMoreClick: () -> Unit,
    onSolutionsClick: () -> Unit,
    onMarketClick: () -> Unit,
    onHeroClick: () -> Unit,
    onAiClick: () -> Unit,
    onSearchClick: () -> Unit,
    onBackClick: () -> Unit,
    onRefresh: () -> Unit,
    onClearSearch: () -> Unit,
    onCategoryClick: (Long) -> Unit,
    flagState: androidx.compose.runtime.MutableState<Boolean>,
    searchQueryState: androidx.compose.runtime.MutableState<String>,
    searchMessageState: androidx.compose.runtime.MutableState<Int>,
    productsState: androidx.compose.runtime.MutableState<List<Product>>,
    onProductOpen: (Long) -> Unit,
    solutionsState: androidx.compose.runtime.MutableState<List<SolutionHit>>,
    onSolutionClick: (Long) -> Unit,
    casesState: androidx.compose.runtime.MutableState<List<CaseHit>>,
    onCaseViewAll: () -> Unit,
    onNavigate: (String) -> Unit,
    solutionPageState: androidx.compose.runtime.MutableState<String>,
    otherFlagState: androidx.compose.runtime.MutableState<Boolean>,
    otherQueryState: androidx.compose.runtime.MutableState<String>,
    otherMessageState: androidx.compose.runtime.MutableState<Int>,
    caseSelectionState: androidx.compose.runtime.MutableState<String>,
    relatedSolutionHits: List<SolutionHit>,
    onContactClick: () -> Unit,
    relatedProductsState: androidx.compose.runtime.MutableState<List<Product>>,
    onLoginClick: () -> Unit,
    todoState: androidx.compose.runtime.MutableState<NortafenApi.TodoCounts>,
    onOpenBusiness: () -> Unit,
): LazyListScope.() -> Unit = {
    if (moduleOf(moduleState) != HomeModule.HOME) {
        // Any module other than HOME gets the banner hero in place of the plain header. The hero's
        // tabs write the chosen module straight into moduleState.
        item {
            ModuleProductStrip(
                products = products,
                module = moduleState,
                onProductClick = onProductClick,
                onMore = onMoreClick,
            )
        }
    } else {
        // The title is fixed. ModuleHeader's search button calls onProductClick with an empty
        // string.
        item { ModuleHeader(title = "产品中心", onProductClick = onProductClick, onMore = onMoreClick) }
        // invoke(this) hands this item's LazyItemScope receiver to the value that ModuleTabsItem
        // returns.
        item { ModuleTabsItem(moduleState).invoke(this) }
        // With no slides, the carousel item is left out entirely rather than shown empty.
        if (products.isNotEmpty()) {
            item {
                ProductCarousel(products = products)
            }
        }
    }

    if (moduleOf(moduleState) == HomeModule.HOME) {
        item {
            // searchText is null, so the hero draws no caption line. Its eight tiles take these
            // callbacks in the order they are passed.
            SolutionMarketHero(
                onExploreClick = onSolutionsClick,
                onMarketClick = onMarketClick,
                onSlideClick = onHeroClick,
                onAiClick = onAiClick,
                onOpenSearch = onSearchClick,
                searchText = null,
                onBack = onBackClick,
                onRefresh = onRefresh,
                onClearSearch = onClearSearch,
            )
        }

        // 我的待办: unpaid orders open the orders through onRefresh (the screen's onOpenOrder), expiring
        // businesses the business list.
        item { TodoCard(todoCountsOf(todoState), onOpenOrders = onRefresh, onOpenBusiness = onOpenBusiness) }

        // Shows the section title and the category strip. A lane tap passes that category's id to
        // onCategoryClick.
        item {
            SolutionLanesSection(
                onExploreClick = onSolutionsClick,
                onLaneClick = onCategoryClick,
            )
        }

        // Gets the same onCategoryClick as the category strip, so a tile and a lane for the same
        // category open the same place.
        item {
            // A service tile opens its category.
            HomeServiceIndex(
                onService = { id -> onCategoryClick(id) },
            )
        }

        // The whole stats row is one click target, and it runs onSolutionsClick.
        item {
            CompanyProfilePanel(onOpenHistory = onSolutionsClick)
        }

        // The order sets precedence. Loading hides everything, then a load error shows the retry
        // box instead of products, and only then does an empty product list fall back to the
        // empty notice.
        if (flagOf(flagState)) {
            item { LoadingModuleText() }
        } else if (textOf(searchQueryState).isNotBlank()) {
            // A non-blank query text is what selects this branch. The holders themselves are
            // passed, not their values, so the error item reads them itself.
            item { with(HomeScreenErrorItem(searchQueryState, searchMessageState)) { Content() } }
        } else if (productsOf(productsState).isEmpty()) {
            item { FallbackProductGrid() }
        } else {
            // onProductSelected forwards only the tapped product's id to onProductOpen.
            item {
                LoadedProductsSection(
                    products = productsOf(productsState),
                    onProductSelected = { product -> onProductSelected(onProductOpen, product) },
                )
            }
        }

        // The title and the list are added or skipped together. When there are no solutions, the
        // "全部方案" link, which runs onBackClick, disappears as well.
        if (solutionsOf(solutionsState).isNotEmpty()) {
            item { ApplicationSolutionTitle(onMore = onBackClick) }
            item {
                SolutionHitsSection(
                    solutions = solutionsOf(solutionsState),
                    onSolutionSelected = onSolutionClick,
                )
            }
        }

        // The title and the row appear only when casesState is non-empty. HomeScreenCasesRow gets
        // the holder, not a copy of the list, so it reads the cases itself.
        if (casesOf(casesState).isNotEmpty()) {
            item { EngineeringCaseTitle(onViewAll = onCaseViewAll) }
            item { HomeScreenCasesRow(onOpenWeb = onNavigate, cases = casesState) }
        }

        item { NewsColumnTitle(title = "新闻", onNavigate = onNavigate) }

        item {
            NewsSection(
                newsList = emptyList(),
                onNewsClick = onNavigate,
            )
        }

        // Called without onNavigate, so it uses NewsColumnTitle's default empty lambda.
        item { NewsColumnTitle(title = "展览会") }

        item { ExhibitionEmptyText() }

        item {
            NewsSection(
                newsList = emptyList(),
                onNewsClick = onNavigate,
            )
        }
    }

    if (moduleOf(moduleState) == HomeModule.SOLUTIONS) {
        // The SOLUTIONS body: title bar, product chips, industry solutions, a composite title,
        // case chips, related solutions, and a hint line.
        item { SolutionTopBar(onBack = onBackClick) }

        // Each chip's selected index is the position of the stored text in the list. Text that is
        // not in the list gives -1, which marks "全部". For example, with ["A","B"] and stored "B",
        // the index is 1. Tapping "全部" sends -1, getOrElse(-1) returns "", and the selection is
        // cleared.
        if (solutionProducts.isNotEmpty()) {
            item {
                SolutionProductSelector(
                    products = solutionProducts,
                    selectedIndex = solutionProducts.indexOf(textOf(solutionPageState)),
                    onSelected = { index -> solutionPageState.value = solutionProducts.getOrElse(index) { "" } },
                )
            }
        }

        // The same precedence as the HOME body, but checked against the second flag, query and
        // message holders.
        if (otherFlagOf(otherFlagState)) {
            item { LoadingPaddingText() }
        } else if (otherTextOf(otherQueryState).isNotBlank()) {
            item { ModuleErrorItem(otherQueryState, otherMessageState).invoke(this) }
        } else if (solutionHits.isEmpty()) {
            // When not loading, not in error and with no hits, this empty box replaces the list.
            item { DefaultSolutionContent() }
        } else {
            item {
                SolutionHitsSection(
                    solutions = solutionHits,
                    onSolutionSelected = onSolutionClick,
                )
            }
        }

        // Always added, whatever the product selection or load state.
        item { SolutionCompositeTitle(onBack = onBackClick) }

        // Works like the product chips above, except the selection text lives in
        // caseSelectionState; an unknown stored value selects "全部".
        if (caseHits.isNotEmpty()) {
            item {
                SolutionCaseSelector(
                    cases = caseHits,
                    selectedIndex = caseHits.indexOf(otherTextOf(caseSelectionState)),
                    onSelected = { index -> caseSelectionState.value = caseHits.getOrElse(index) { "" } },
                )
            }
        }

        // relatedSolutionHits is a plain list, and this item is added even when it is empty.
        item {
            SolutionDetailsSection(
                solutions = relatedSolutionHits,
                onSolutionSelected = onSolutionClick,
            )
        }

        // The hint line is always the last item of the SOLUTIONS body.
        item { SolutionDetailsTextHeader() }
    }

    if (moduleOf(moduleState) != HomeModule.HOME && moduleOf(moduleState) != HomeModule.SOLUTIONS) {
        // Covers every module except HOME and SOLUTIONS. The header gets moduleState itself, so it
        // can read the current module.
        item {
            with(
                HomeModuleHeader(
                    onOpenSolutions = onBackClick,
                    onOpenAiLanding = onAiClick,
                    openAllProducts = onContactClick,
                    onOpenMarket = onSolutionsClick,
                    module = moduleState,
                ),
            ) { Content() }
        }

        // Only MARKET adds the category strip above its results.
        if (moduleOf(moduleState) == HomeModule.MARKET) {
            item { HomeCategoryRow(onCategoryClick).Content() }
        }

        // PRODUCTS is tested first, so it always shows its fixed sections and never looks at the
        // second loading, error or result holders.
        if (moduleOf(moduleState) == HomeModule.PRODUCTS) {
            item { ProductMatrixHeader(onNavigate = onNavigate) }
            item { ProductSelectionPrompt() }
            item { with(OwnLineItems(onCategoryClick)) { Content() } }
            item { ShopBannerItem(onSolutionsClick).invoke(this) }
        } else if (otherFlagOf(otherFlagState)) {
            // Reached only for modules other than PRODUCTS, for example MARKET; then the same
            // order applies: loading, then error, then empty card, then results.
            item { LoadingModuleText() }
        } else if (otherTextOf(otherQueryState).isNotBlank()) {
            item { ModuleErrorItem(otherQueryState, otherMessageState).invoke(this) }
        } else if (relatedProductsOf(relatedProductsState).isEmpty()) {
            // The consult pill on this card runs onLoginClick.
            item {
                EmptyModuleCard(
                    module = moduleOf(moduleState),
                    onAiClick = onAiClick,
                    onConsultClick = onLoginClick,
                )
            }
        } else {
            // Uses the related products, not productsState. A selection reaches onProductOpen as
            // the product id.
            item {
                ModuleResultExpandedSection(
                    products = relatedProductsOf(relatedProductsState),
                    onSelected = { product -> onProductSelected(onProductOpen, product) },
                )
            }
        }
    }

    item { BottomSpacer() }
}

/**
 * Drops everything about the product except its id before navigating.
 */
private fun onProductSelected(
    navigate: (Long) -> Unit,
    product: Product,
) {
    navigate(product.id)
}

// Tile for a single business entry: its colours follow the entry's category,
// and tapping the tile runs the supplied callback.
@Composable
private fun BizTile(item: BizItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // With no catId, both colours fall back to the brand blue pair. Otherwise accent and tint come
    // from the same CategoryStyle entry, so they always match.
    val accent = item.catId?.let { CategoryStyle.of(it).accent } ?: Brand.blue
    val tint   = item.catId?.let { CategoryStyle.of(it).tint  } ?: Brand.blueLight
    // clickable comes before padding, so the padded area also takes taps, and the clip makes the
    // tinted background follow the rounded shape.
    Column(modifier = modifier
        .clip(RoundedCornerShape(Radius.md))
        .background(tint)
        .clickable { onClick() }
        .padding(Space.md), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(item.title, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        // Long descriptions are cut to four lines with an ellipsis.
        Text(item.desc, color = Brand.ink2, fontSize = 11.sp, lineHeight = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 4)
    }
}

// Fixed-width card with a cover image, title, description and an optional tag pill.
@Composable
private fun WideCard(title: String, desc: String, cover: String, tag: String?, onClick: () -> Unit) {
    // The fixed 220dp width lets several cards sit side by side in a horizontal row. The cover is
    // drawn across the full width at 96dp high.
    CyCard(modifier = Modifier.width(220.dp), onClick = onClick) {
        Column {
            RemoteImage(cover, contentDescription = title, modifier = Modifier.fillMaxWidth().height(96.dp))
            Column(modifier = Modifier.padding(Space.md)) {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.cardTitle, color = Brand.ink)
                Spacer(Modifier.height(4.dp))
                Text(desc, maxLines = 2, overflow = TextOverflow.Ellipsis, style = Type.cardDesc, color = Brand.ink2)
                Spacer(Modifier.height(Space.sm))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null or blank tag skips both the pill and its spacer, so the detail text
                    // starts at the row's left edge.
                    if (!tag.isNullOrBlank()) {
                        PillTag(tag, Brand.blue, Brand.blueLight)
                        Spacer(Modifier.width(Space.sm))
                    }
                    Text("网页版详情 ›", fontSize = 11.sp, color = Brand.ink3)
                }
            }
        }
    }
}

/**
 * A white rounded cell with a bold blue value over a small label. Its width comes from the
 * caller's modifier, for example a weight.
 */
@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(Radius.md))
            .background(Color.White)
            .padding(Space.md)
    ) {
        Text(value, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Brand.blue)
        Spacer(Modifier.height(3.dp))
        Text(label, fontSize = 11.sp, color = Brand.ink2, lineHeight = 15.sp)
    }
}

// The to-do card on the home screen and its single-row item.
@Composable private fun TodoCard(
    todo: NortafenApi.TodoCounts,
    onOpenOrders: () -> Unit,
    onOpenBusiness: () -> Unit,
) {
    // Horizontal padding is applied outside the card, so the card keeps the same side margins as
    // the other home sections.
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.lg)) {
        CyCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Space.md)) {
                Text("我的待办", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Space.sm))

                // A row appears only for a positive count. With unpaidOrders 2 and expiringBiz 0,
                // only the unpaid row shows; with both at zero, the card holds only its title.
                if (todo.unpaidOrders > 0) {
                    TodoRow(
                        title = "待付款订单",
                        count = todo.unpaidOrders,
                        action = "去支付",
                        color = Brand.red,
                        onClick = onOpenOrders,
                    )
                }
                if (todo.expiringBiz > 0) {
                    TodoRow(
                        title = "30 天内到期的业务",
                        count = todo.expiringBiz,
                        action = "去续费",
                        color = Brand.orange,
                        onClick = onOpenBusiness,
                    )
                }
            }
        }
    }
}

@Composable internal fun TodoRow(
    title: String,
    count: Int,
    action: String,
    color: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 8dp vertical padding is part of the tap area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 0.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the free width and pushes the count and the action text to the
        // right end.
        Text(title, Modifier.weight(1f), color = Brand.ink, fontSize = 13.sp)
        Text(count.toString(), color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(Space.sm))
        Text("$action ›", color = Brand.blue, fontSize = 12.sp)
    }
}

/** Lays out the product entries in rows of four, each an icon tile above a label;
 *  short rows are padded with empty cells. */
@Composable
private fun ProductEntries(entries: List<FunEntry>) {
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
    // Entries are split into rows of four; eight entries give two full rows.
    entries.chunked(4).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = Space.md),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            row.forEach { e ->
                Column(
                    modifier = Modifier.weight(1f).clickable { e.onClick() }.padding(vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // rounded white square holding the blue icon
                    Box(
                        modifier = Modifier.size(44.dp)
                            .clip(RoundedCornerShape(Radius.md))
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(e.icon, contentDescription = e.label,
                            modifier = Modifier.size(22.dp), tint = Brand.blue)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(e.label, color = Brand.ink, fontSize = 11.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Pads a short row with weighted spacers. With six entries, the second row has two
            // tiles and gets two spacers, so those tiles stay a quarter wide instead of stretching
            // to half.
            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    } // Column
}

@Composable
private fun ModuleHeaderHero(
    banners: List<HomeBannerSlide>,
    onSearch: () -> Unit,
    onNotificationsClick: () -> Unit,
    module: HomeModule,
    onModuleSelected: (HomeModule) -> Unit,
) {
    // Box children are drawn in order: banner or gradient at the bottom, then the fade, then the
    // controls on top.
    Box(Modifier.fillMaxWidth()) {
        // With no banners, a gradient block of the same 240dp height takes the banner's place, so
        // the controls stay in the same position.
        if (banners.isNotEmpty()) {
            BannerCarousel(
                banners = banners,
                autoScroll = true,
                height = 240.dp,
                backgroundColor = Color(0xFFEDF2FF),
            )
        } else {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .background(Grad.hero),
            )
        }
        // White fade over the top of the banner behind the controls
        Box(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xF5FFFFFF),
                            Color(0xD0FFFFFF),
                            Color(0x00FFFFFF),
                        ),
                    ),
                ),
        )
        // Drawn last so the search button, the notification button and the tabs sit above both the
        // banner and the fade.
        Column(Modifier.fillMaxWidth().padding(top = Space.sm)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Space.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                SearchIconButton(onClick = onSearch, tint = Color.White.copy(alpha = 0.92f))
                Spacer(Modifier.width(Space.sm))
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.9f))
                        .clickable { onNotificationsClick() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Notifications,
                        contentDescription = "消息",
                        tint = Brand.blue,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // A transparent band lets the banner show through behind the tabs instead of the theme
            // surface colour.
            ModuleTabs(module, onModuleSelected, Color.Transparent)
        }
    }
}

@Composable
internal fun OwnList(entries: List<OwnEntry>) {
    BlockList {
        // A divider goes between rows but not after the last one; a single entry gets none.
        entries.forEachIndexed { index, entry ->
            OwnRow(entry)
            if (index != entries.lastIndex) RowDivider(indent = 74.dp)
        }
    }
}

// -- 「我的」里单条功能行：蓝底图标 + 名称 + 可选标签 + 说明 + 右侧箭头，整行可点 -------------
@Composable
private fun OwnRow(entry: OwnEntry) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { entry.onClick() }
            .padding(horizontal = Space.lg, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(Radius.sm))
                .background(Brand.blueLight),
            contentAlignment = Alignment.Center
        ) {
            Icon(entry.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Brand.blue)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Top) {
                // The weighted name leaves room so the tag sits at the right end of the name row.
                Text(entry.name, color = Brand.ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (entry.tag.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Text(entry.tag, color = Brand.ink3, fontSize = 10.5.sp,
                        modifier = Modifier.padding(top = 3.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFF2F4F9))
                            .padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
            // A blank description skips both the spacer and the text, so the row becomes shorter.
            if (entry.desc.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(entry.desc, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(Space.sm))
        Text("›", color = Color(0xFFC6CCDA), fontSize = 18.sp)
    }
}

// Pill-shaped selectable chip: filled when selected, outlined otherwise.
@Composable
private fun SolutionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Radius.pill)
    // Clipping first makes the fill, the border and the tap area all follow the pill shape. Only
    // the unselected state gets a border.
    Box(
        modifier = Modifier.clip(shape).then(
            if (selected) Modifier.background(Brand.blue)
            else Modifier.background(Color.White.copy(alpha = 0.9f)).border(1.dp, Brand.line, shape)
        ).clickable { onClick() }.padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) Color.White else Brand.ink2, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
private fun SolutionRow(hit: SolutionHit, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = Space.lg, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧图标（用方案封面；缺失用品牌色占位 + 星形）
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(Radius.sm))
                .background(Brand.blueLight),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null or blank cover shows a centred star icon on the light tint. Otherwise the
            // image fills the whole 64dp box.
            if (hit.cover.isNullOrBlank()) {
                Icon(
                    imageVector = Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(22.dp),
                    tint = Brand.blue,
                )
            } else {
                RemoteImage(url = hit.cover, modifier = Modifier.fillMaxSize())
            }
        }

        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = hit.name,
                color = Brand.ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank intro skips both the spacer and the text.
            if (hit.intro.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = hit.intro,
                    color = Brand.ink3,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(Space.sm))
        Text(text = "›", color = Color(0xFFC6CCDA), fontSize = 18.sp)
    }
}

// Horizontal strip of module tabs; the selected tab is bold with a blue underline.
@Composable
internal fun ModuleTabs(
    current: HomeModule,
    onSelect: (HomeModule) -> Unit,
    band: Color? = null,
) {
    // band falls back to the theme surface colour when null. horizontalScroll comes before
    // padding, so the side padding scrolls with the tabs.
    Row(
        Modifier
            .fillMaxWidth()
            .background(band ?: MaterialTheme.colorScheme.surface)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.xl),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs follow the declaration order of HomeModule.entries, and tapping a tab passes that
        // entry to onSelect.
        HomeModule.entries.forEach { m ->
            val on = m == current
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.clickable { onSelect(m) },
            ) {
                Text(
                    m.label,
                    color = if (on) Brand.ink else Brand.ink2,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 15.sp,
                )
                Spacer(Modifier.height(6.dp))
                // The underline box is always drawn and only made transparent when the tab is not
                // selected, so selecting a tab does not change its height.
                Box(
                    Modifier
                        .width(18.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (on) Brand.blue else Color.Transparent),
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Adds a banner slide only when the artwork URL is not blank. */
internal fun MutableList<HomeBannerSlide>.addArt(art: String, title: String, sub: String, onClick: () -> Unit) {
    // art becomes the slide's third constructor argument, after title and sub.
    if (art.isNotBlank()) add(HomeBannerSlide(title, sub, art, onClick))
}

/** Adds a banner slide only when the cover URL is present and not blank. */
internal fun MutableList<HomeBannerSlide>.addCover(title: String, sub: String, cover: String?, onClick: () -> Unit) {
    // A null cover is ignored in the same way as a blank one.
    if (!cover.isNullOrBlank()) add(HomeBannerSlide(title, sub, cover, onClick))
}

// ── 首页列表的各区块（buildHomeItems 按模块拼装） ─────────────────────────

/** 加载方案、案例、待办与轮播；四项并行，各自失败互不影响。 */
internal fun CoroutineScope.loadHomeExtras(
    featuredSolutions: MutableState<List<SolutionHit>>,
    cases: MutableState<List<CaseHit>>,
    todo: MutableState<NortafenApi.TodoCounts>,
    slidesByCat: MutableState<Map<HomeSlideCategory, List<HomeSlide>>>,
) {
    // Each launch writes only its own holder when its job returns. Results can arrive in any
    // order, and none of the jobs waits for another.
    launch { featuredSolutions.value = HomeScreenSolutionsJob()(this) }
    launch { cases.value = HomeScreenCasesJob()(this) }
    launch { todo.value = HomeScreenTodoJob()(this) }
    // A failed slide load keeps the cached slides.
    launch { HomeScreenSlidesJob()(this)?.let { slidesByCat.value = it } }
}

// 非首页模块的头图：轮播 + 搜索 / 通知 + 模块切换。
@Composable
private fun ModuleProductStrip(
    products: List<HomeBannerSlide>,
    module: MutableState<HomeModule>,
    onProductClick: (String) -> Unit,
    onMore: () -> Unit,
) {
    // The search button calls onProductClick with an empty string, the notification button runs
    // onMore, and choosing a tab writes straight into module.value.
    ModuleHeaderHero(products, { onProductClick("") }, onMore, module.value) { module.value = it }
}

// 首页顶栏：标题 + 搜索入口 + 通知。
@Composable
private fun ModuleHeader(title: String, onProductClick: (String) -> Unit, onMore: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = Space.lg, end = Space.lg, top = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Search sends an empty string, just as in the hero header.
        SearchIconButton(onClick = { onProductClick("") })
        Spacer(Modifier.width(Space.sm))
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(Color.White).clickable { onMore() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Notifications, contentDescription = "消息", tint = Brand.blue, modifier = Modifier.size(18.dp))
        }
    }
}

// 首页轮播。
@Composable
private fun ProductCarousel(products: List<HomeBannerSlide>) {
    // Padding comes before the clip, so the rounded corners apply to the carousel itself and not
    // to the margin around it.
    Box(Modifier.padding(horizontal = Space.lg).clip(RoundedCornerShape(Radius.lg))) {
        BannerCarousel(banners = products)
    }
}

// 常用入口宫格。
@Composable
private fun SolutionMarketHero(
    onExploreClick: () -> Unit,
    onMarketClick: () -> Unit,
    onSlideClick: () -> Unit,
    onAiClick: () -> Unit,
    onOpenSearch: () -> Unit,
    searchText: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onClearSearch: () -> Unit,
) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        // A null or blank searchText draws no caption; only a non-blank value appears above the
        // grid.
        if (!searchText.isNullOrBlank()) Text(searchText, color = Brand.ink3, fontSize = 12.sp)
        ProductEntries(
            listOf(
                FunEntry("企服市场", Icons.Filled.Storefront, onExploreClick),
                FunEntry("我的待办", Icons.Filled.Notifications, onMarketClick),
                FunEntry("方案库", Icons.Filled.LibraryBooks, onSlideClick),
                FunEntry("AI 落地", Icons.Filled.AutoAwesome, onAiClick),
                FunEntry("购物车", Icons.Filled.ShoppingCart, onOpenSearch),
                FunEntry("解决方案", Icons.Filled.Lightbulb, onBack),
                FunEntry("我的订单", Icons.Filled.ReceiptLong, onRefresh),
                FunEntry("需求市场", Icons.Filled.Campaign, onClearSearch),
            ),
        )
    }
}

// 按一级类目找服务：标题 + 类目条。
@Composable
private fun SolutionLanesSection(onExploreClick: () -> Unit, onLaneClick: (Long) -> Unit) {
    Column {
        SectionTitle("按类目找服务", "企服市场", onExploreClick, Modifier.padding(horizontal = Space.lg))
        HomeCategoryRow(onLaneClick).Content()
    }
}

// 服务索引：每个一级类目一格（名称 + 简介），点开该类目。
@Composable
private fun HomeServiceIndex(onService: (Long) -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        // Each top-level category becomes a tile whose catId is the category id. Tiles are laid
        // out two per row.
        MarketCategories.TOPS.map { BizItem(it.name, it.desc, it.id) }.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // The tap calls onService only when catId is non-null. For a tile built here, that
                // is always the category's id.
                row.forEach { b -> BizTile(b, Modifier.weight(1f)) { b.catId?.let(onService) } }
                // An odd number of categories leaves one tile in the last row, and one weighted
                // spacer keeps it at half width.
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// 平台概况：服务类目数与应用数，点开企服市场。
@Composable
private fun CompanyProfilePanel(onOpenHistory: () -> Unit) {
    Row(
        Modifier.padding(horizontal = Space.lg).clickable { onOpenHistory() },
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        // Both numbers are read when the panel draws: the first is the count of top-level market
        // categories, the second comes from AppCategories.TOTAL.
        StatCell("${MarketCategories.TOPS.size}", "大类企业服务", Modifier.weight(1f))
        StatCell("${AppCategories.TOTAL}", "款应用与组件", Modifier.weight(1f))
    }
}

@Composable
private fun LoadingModuleText() {
    // The fixed 160dp height reserves space while loading.
    Box(Modifier.fillMaxWidth().height(160.dp)) { LoadingBox("加载中…") }
}

@Composable
private fun LoadingPaddingText() = LoadingModuleText()

@Composable
private fun FallbackProductGrid() {
    EmptyBox("暂无精选服务", "点上面的类目进去看看。")
}

// 精选服务。
@Composable
private fun LoadedProductsSection(products: List<Product>, onProductSelected: (Product) -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        SectionTitle("精选服务")
        // Each card's tap passes its own product to onProductSelected.
        products.forEach { p -> ServiceCard(p, { onProductSelected(p) }) }
    }
}

@Composable
private fun ApplicationSolutionTitle(onMore: () -> Unit) {
    SectionTitle("解决方案", "全部方案", onMore, Modifier.padding(horizontal = Space.lg))
}

// 方案列表：点一行按方案 id 打开。
@Composable
private fun SolutionHitsSection(solutions: List<SolutionHit>, onSolutionSelected: (Long) -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        BlockList {
            solutions.forEachIndexed { i, hit ->
                SolutionRow(hit) { onSolutionSelected(hit.id) }
                // The 92dp indent lines the dividers up past the rows' image column, and none is
                // drawn after the last row.
                if (i != solutions.lastIndex) RowDivider(indent = 92.dp)
            }
        }
    }
}

@Composable
private fun EngineeringCaseTitle(onViewAll: () -> Unit) {
    SectionTitle("客户案例", "全部案例", onViewAll, Modifier.padding(horizontal = Space.lg))
}

/** 首页案例横滑中的一张卡；点开网页版案例详情。 */
@Composable
internal fun HomeScreenCaseItem(onOpenWeb: (String) -> Unit, cases: MutableState<List<CaseHit>>, index: Int) {
    // index must be a valid position in cases.value at composition time. The holder is read here,
    // not when the row is built.
    val c = cases.value[index]
    // A null cover becomes an empty string, and the region is used as the tag, so a null region
    // shows no pill. For id 42 the link is WEB_BASE followed by case.html?id=42.
    WideCard(c.name, c.intro, c.cover.orEmpty(), c.region) { onOpenWeb("${WEB_BASE}case.html?id=${c.id}") }
}

@Composable
private fun NewsColumnTitle(title: String, onNavigate: (String) -> Unit = {}) {
    SectionTitle(title, modifier = Modifier.padding(horizontal = Space.lg))
}

// 资讯条目：标题 + 摘要，有链接的可点开。
@Composable
private fun NewsSection(newsList: List<HomeSlide>, onNewsClick: (String) -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        newsList.forEach { n ->
            Column(
                Modifier.fillMaxWidth()
                    .then(n.webLink?.let { url -> Modifier.clickable { onNewsClick(url) } } ?: Modifier)
                    .padding(vertical = Space.sm),
            ) {
                Text(n.title, color = Brand.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank subtitle is skipped, leaving only the one-line title.
                if (n.subtitle.isNotBlank()) Text(n.subtitle, color = Brand.ink3, fontSize = 12.sp, maxLines = 2)
            }
        }
    }
}

@Composable
private fun ExhibitionEmptyText() {
    Text("暂无展会信息", Modifier.padding(horizontal = Space.lg), color = Brand.ink3, fontSize = 12.5.sp)
}

// 解决方案模块标题。
@Composable
private fun SolutionTopBar(onBack: () -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        // The label and subtitle come from HomeModule.SOLUTIONS, so the title always names that
        // module whichever tab triggered it.
        SectionTitle(HomeModule.SOLUTIONS.label, "全部方案", onBack)
        Text(HomeModule.SOLUTIONS.subtitle, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
    }
}

// 一行可选 chip：「全部」(-1) + 各项；再点「全部」清除选择。
@Composable
private fun SolutionProductSelector(products: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        // The "全部" chip counts as selected for any negative index, and tapping it sends -1.
        SolutionChip("全部", selectedIndex < 0) { onSelected(-1) }
        products.forEachIndexed { i, label -> SolutionChip(label, selectedIndex == i) { onSelected(i) } }
    }
}

@Composable
private fun DefaultSolutionContent() {
    EmptyBox("暂无行业方案", "看看下面的通用方案，或联系顾问。")
}

@Composable
private fun SolutionCompositeTitle(onBack: () -> Unit) {
    SectionTitle("通用方案", "全部方案", onBack, Modifier.padding(horizontal = Space.lg))
}

/**
 * Case chips reuse the product chip row, including its "全部" chip and its -1 for clearing the
 * selection.
 */
@Composable
private fun SolutionCaseSelector(cases: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) =
    SolutionProductSelector(cases, selectedIndex, onSelected)

/**
 * The same list rendering as SolutionHitsSection, with dividers and id-based taps.
 */
@Composable
private fun SolutionDetailsSection(solutions: List<SolutionHit>, onSolutionSelected: (Long) -> Unit) =
    SolutionHitsSection(solutions, onSolutionSelected)

@Composable
private fun SolutionDetailsTextHeader() {
    Text("点开方案可看交付清单与相关案例。", Modifier.padding(horizontal = Space.lg), color = Brand.ink3, fontSize = 12.sp)
}

// 产品模块：官网产品标题 + 各产品站入口。
@Composable
private fun LazyItemScope.ProductMatrixHeader(onNavigate: (String) -> Unit) {
    // Stacks the site section above the site product items; both receive onNavigate.
    Column {
        HomeScreenSiteSection(onNavigate)
        with(SiteProductItems(onNavigate)) { Content() }
    }
}

@Composable
private fun ProductSelectionPrompt() {
    SectionTitle("自营服务", modifier = Modifier.padding(horizontal = Space.lg))
}

// 模块暂无内容：去 AI 落地或看客户案例。
@Composable
private fun EmptyModuleCard(module: HomeModule, onAiClick: () -> Unit, onConsultClick: () -> Unit) {
    CyCard(Modifier.padding(horizontal = Space.lg).fillMaxWidth()) {
        Column(Modifier.padding(Space.lg)) {
            // The module's label is inserted into the message, for example the label of MARKET
            // when that tab has no results.
            Text("「${module.label}」暂时没有可展示的服务", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(Space.md))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // Each pill carries its own clickable modifier, so the two actions do not share
                // one tap area.
                PillTag("AI 落地 ›", Brand.blue, Brand.blueLight, Modifier.clickable { onAiClick() })
                PillTag("客户案例 ›", Brand.blue, Brand.blueLight, Modifier.clickable { onConsultClick() })
            }
        }
    }
}

// 模块服务列表。
@Composable
private fun ModuleResultExpandedSection(products: List<Product>, onSelected: (Product) -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        // Cards are spaced by Space.sm, and each tap passes its product to onSelected.
        products.forEach { p -> ServiceCard(p, { onSelected(p) }) }
    }
}

@Composable
private fun BottomSpacer() {
    // The builder always ends with this item, so every module's list keeps a Space.xxl gap below
    // its last section.
    Spacer(Modifier.height(Space.xxl))
}
