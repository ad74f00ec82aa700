package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.HomeSlide
import com.nortafen.app.data.HomeSlideCategory
import com.nortafen.app.data.Product
import com.nortafen.app.data.SolutionHit

// This excerpt of the home screen file holds the state readers and writers,
// the module tap handler, the product click wrappers, and the builder that
// fills the home lazy list.

private enum class HomeModule {
    HOME,
    PRODUCTS,
    SOLUTIONS,
    MARKET,
    AI,
}

// Market taps reuse the home action.
private fun onModuleTap(
    moduleState: androidx.compose.runtime.MutableState<HomeModule>,
    onHomeOrMarket: () -> Unit,
    onProducts: () -> Unit,
    onSolutions: () -> Unit,
    onAi: () -> Unit,
) {
    // This dispatches on the module already stored in moduleState, not on a tapped value. The
    // state must be updated before this is called.
    when (moduleState.value) {
        HomeModule.HOME -> onHomeOrMarket()
        HomeModule.PRODUCTS -> onProducts()
        HomeModule.SOLUTIONS -> onSolutions()
        HomeModule.MARKET -> onHomeOrMarket()
        HomeModule.AI -> onAi()
    }
}

/**
 * These readers return state.value at the time of the call. The "other" variants behave the same
 * and are separate only by name.
 */
private fun productsOf(state: androidx.compose.runtime.MutableState<List<Product>>): List<Product> = state.value
private fun solutionsOf(state: androidx.compose.runtime.MutableState<List<SolutionHit>>): List<SolutionHit> = state.value
private fun casesOf(state: androidx.compose.runtime.MutableState<List<CaseHit>>): List<CaseHit> = state.value
private fun flagOf(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun textOf(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun intOf(state: androidx.compose.runtime.MutableState<Int>): Int = state.value
private fun setInt(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun todoCountsOf(state: androidx.compose.runtime.MutableState<NortafenApi.TodoCounts>): NortafenApi.TodoCounts = state.value

private fun moduleOf(state: androidx.compose.runtime.MutableState<HomeModule>): HomeModule = state.value

private fun relatedProductsOf(state: androidx.compose.runtime.MutableState<List<Product>>): List<Product> = state.value
private fun relatedSolutionsOf(state: androidx.compose.runtime.MutableState<List<SolutionHit>>): List<SolutionHit> = state.value

private fun otherFlagOf(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setOtherFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun otherTextOf(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun otherIntOf(state: androidx.compose.runtime.MutableState<Int>): Int = state.value
private fun setOtherInt(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}
private fun categoryMapOf(state: androidx.compose.runtime.MutableState<Map<HomeSlideCategory, List<HomeSlide>>>): Map<HomeSlideCategory, List<HomeSlide>> =
    state.value

private fun searchTextOf(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun queryTextOf(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun buildHomeItems(
    products: List<Product>,
    solutionProducts: List<Product>,
    solutionHits: List<SolutionHit>,
    caseHits: List<CaseHit>,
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
    onCategoryClick: (String) -> Unit,
    flagState: androidx.compose.runtime.MutableState<Boolean>,
    searchQueryState: androidx.compose.runtime.MutableState<String>,
    searchMessageState: androidx.compose.runtime.MutableState<String>,
    productsState: androidx.compose.runtime.MutableState<List<Product>>,
    onProductOpen: (String) -> Unit,
    solutionsState: androidx.compose.runtime.MutableState<List<SolutionHit>>,
    onSolutionClick: (SolutionHit) -> Unit,
    onCaseViewAll: () -> Unit,
    onNavigate: (String) -> Unit,
    casesState: androidx.compose.runtime.MutableState<List<CaseHit>>,
    solutionPageState: androidx.compose.runtime.MutableState<Int>,
    otherFlagState: androidx.compose.runtime.MutableState<Boolean>,
    otherQueryState: androidx.compose.runtime.MutableState<String>,
    otherMessageState: androidx.compose.runtime.MutableState<String>,
    caseSelectionState: androidx.compose.runtime.MutableState<Int>,
    relatedSolutionHits: List<SolutionHit>,
    onContactClick: () -> Unit,
    relatedProductsState: androidx.compose.runtime.MutableState<List<Product>>,
    onLoginClick: () -> Unit,
): LazyListScope.() -> Unit = {
    if (moduleOf(moduleState) != HomeModule.HOME) {
        // Every non-HOME module starts with the product strip. HOME instead gets a header, tabs
        // and a carousel.
        item {
            ModuleProductStrip(
                products = products,
                module = moduleOf(moduleState),
                onProductClick = onProductClick,
                onMore = onMoreClick,
            )
        }
    } else {
        item { ModuleHeader(title = "产品中心", onProductClick = onProductClick, onMore = onMoreClick) }
        item {
            ModuleTabs(
                tabs = listOf("产品中心", "电气", "仪表", "仪器仪表", "信息硬件", "光学"),
                selected = "产品中心",
                onSelected = { tag ->
                    when (tag) {
                        "产品中心" -> moduleState.value = HomeModule.HOME
                        "电气" -> moduleState.value = HomeModule.PRODUCTS
                        else -> Unit
                    }
                },
            )
        }
        // The carousel is left out when there are no products, so it never renders empty.
        if (products.isNotEmpty()) {
            item {
                ProductCarousel(products = products)
            }
        }
    }

    if (moduleOf(moduleState) == HomeModule.HOME) {
        item {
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

        item {
            SolutionLanesSection(
                onExploreClick = onSolutionsClick,
                onLaneClick = onCategoryClick,
            )
        }

        item {
            // Any service tap calls onBackClick, and the service chosen is ignored.
            HomeServiceIndex(
                onService = { onBackClick() },
            )
        }

        item {
            CompanyProfilePanel(onOpenHistory = onSolutionsClick)
        }

        // The order sets precedence. Loading hides everything, then a non-blank query shows search
        // results instead of products, and only then does an empty product list fall back to the
        // static grid. Reordering would let stale products show during a search.
        if (flagOf(flagState)) {
            item { LoadingModuleText() }
        } else if (textOf(searchQueryState).isNotBlank()) {
            item {
                SearchResultsSection(
                    query = searchQueryState.value,
                    message = textOf(searchMessageState),
                )
            }
        } else if (productsOf(productsState).isEmpty()) {
            item { FallbackProductGrid() }
        } else {
            item {
                LoadedProductsSection(
                    products = productsOf(productsState),
                    onProductSelected = { product -> onProductSelected(onProductOpen, product) },
                )
            }
        }

        // The title and its section are added together, so a title never appears without results.
        // The same holds for the cases below.
        if (solutionsOf(solutionsState).isNotEmpty()) {
            item { ApplicationSolutionTitle(onMore = onBackClick) }
            item {
                SolutionHitsSection(
                    solutions = solutionsOf(solutionsState),
                    onSolutionSelected = onSolutionClick,
                )
            }
        }

        if (casesOf(casesState).isNotEmpty()) {
            item { EngineeringCaseTitle(onViewAll = onCaseViewAll) }
            item {
                CaseHitsSection(
                    cases = casesOf(casesState),
                    onNavigate = onNavigate,
                )
            }
        }

        // Both news sections are given empty lists, so only the titles and the exhibition text
        // carry content.
        item { NewsColumnTitle(title = "新闻", onNavigate = onNavigate) }

        item {
            NewsSection(
                newsList = emptyList(),
                onNewsClick = onNavigate,
            )
        }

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
        item { SolutionTopBar(onBack = onBackClick) }

        // The selector is omitted when there are no solution products. selectedIndex comes
        // straight from solutionPageState and is not clamped here.
        if (solutionProducts.isNotEmpty()) {
            item {
                SolutionProductSelector(
                    products = solutionProducts,
                    selectedIndex = intOf(solutionPageState),
                    onSelected = { index -> setInt(solutionPageState, index) },
                )
            }
        }

        // The SOLUTIONS module uses the same precedence as HOME, but reads the other flag, query
        // and message states. Home search state never affects this list.
        if (otherFlagOf(otherFlagState)) {
            item { LoadingPaddingText() }
        } else if (otherTextOf(otherQueryState).isNotBlank()) {
            item {
                StatusText(
                    title = otherTextOf(otherQueryState),
                    message = otherMessageState.value,
                )
            }
        } else if (solutionHits.isEmpty()) {
            item { DefaultSolutionContent() }
        } else {
            item {
                SolutionHitsSection(
                    solutions = solutionHits,
                    onSolutionSelected = onSolutionClick,
                )
            }
        }

        item { SolutionCompositeTitle(onBack = onBackClick) }

        // The index comes from caseSelectionState and is not checked against caseHits.size here.
        if (caseHits.isNotEmpty()) {
            item {
                SolutionCaseSelector(
                    cases = caseHits,
                    selectedIndex = otherIntOf(caseSelectionState),
                    onSelected = { index -> setOtherInt(caseSelectionState, index) },
                )
            }
        }

        // Added even when relatedSolutionHits is empty, unlike the hit sections above.
        item {
            SolutionDetailsSection(
                solutions = relatedSolutionHits,
                onSolutionSelected = onSolutionClick,
            )
        }

        item { SolutionDetailsTextHeader() }
    }

    if (moduleOf(moduleState) != HomeModule.HOME && moduleOf(moduleState) != HomeModule.SOLUTIONS) {
        item {
            ProductLeadSection(
                onBack = onBackClick,
                onAiClick = onAiClick,
                onConsultClick = onContactClick,
                onSolutionClick = onSolutionsClick,
                module = moduleOf(moduleState),
            )
        }

        if (moduleOf(moduleState) == HomeModule.MARKET) {
            item { MarketModuleContent(onCategoryClick = onCategoryClick) }
        }

        // PRODUCTS always gets these four fixed items, even while loading or searching. The
        // loading, query, empty and results chain below applies only to MARKET and AI.
        if (moduleOf(moduleState) == HomeModule.PRODUCTS) {
            item { ProductMatrixHeader(onNavigate = onNavigate) }
            item { ProductSelectionPrompt() }
            item { ProductCategorySection(onCategoryClick = onCategoryClick) }
            item { ProductMatrixCard(onSolutionsClick = onSolutionsClick) }
        } else if (otherFlagOf(otherFlagState)) {
            item { LoadingModuleText() }
        } else if (otherTextOf(otherQueryState).isNotBlank()) {
            item {
                StatusText(
                    title = otherTextOf(otherQueryState),
                    message = otherMessageState.value,
                )
            }
        } else if (relatedProductsOf(relatedProductsState).isEmpty()) {
            // In the empty card, the consult action calls onLoginClick, not onContactClick.
            item {
                EmptyModuleCard(
                    module = moduleOf(moduleState),
                    onAiClick = onAiClick,
                    onConsultClick = onLoginClick,
                )
            }
        } else {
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
 * Only the product id is passed on. The destination must resolve everything else from it.
 */
private fun onProductSelected(
    navigate: (String) -> Unit,
    product: Product,
) {
    navigate(product.id)
}
