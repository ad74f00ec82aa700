/*
 * Bundles everything the home list needs into one object that adds the home items to a
 * LazyListScope. Plain lists are read as they stood at construction. MutableState holders such as
 * loading, error, reload, the filters and the module results are shared with whoever created them,
 * so writes on either side are seen by both. invoke passes every field to buildHomeItems and
 * applies the function it returns to the given scope.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Product
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.ui.components.HomeBannerSlide

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance go wherever a LazyListScope.() ->
 * Unit block is expected, because Kotlin treats the two function types as interchangeable. Fields
 * are references, so newer list data needs a new instance, but state changes do not.
 */
class HomeListContent(
    val carousel: List<HomeBannerSlide>,
    val categories: List<String>,
    val byCategory: List<SolutionHit>,
    val tagsTop: List<String>,
    val module: MutableState<HomeModule>,
    val onSearch: (String) -> Unit,
    val onOpenHelp: () -> Unit,
    val onOpenMarket: () -> Unit,
    val onOpenTodo: () -> Unit,
    val onOpenSolutionList: () -> Unit,
    val onOpenAi: () -> Unit,
    val onOpenCart: () -> Unit,
    val onOpenSolution: () -> Unit,
    val onOpenOrder: () -> Unit,
    val onOpenSupport: () -> Unit,
    val onOpenCategory: (Long) -> Unit,
    val loading: MutableState<Boolean>,
    val error: MutableState<String>,
    val reload: MutableState<Int>,
    val featured: MutableState<List<Product>>,
    val onOpenService: (Long) -> Unit,
    val featuredSolutions: MutableState<List<SolutionHit>>,
    val onOpenTag: (Long) -> Unit,
    val cases: MutableState<List<CaseHit>>,
    val onOpenCase: () -> Unit,
    val onOpenLink: (String) -> Unit,
    val catFilter: MutableState<String>,
    val moduleLoading: MutableState<Boolean>,
    val moduleError: MutableState<String>,
    val slideVer: MutableState<Int>,
    val tagFilter: MutableState<String>,
    val byTags: List<SolutionHit>,
    val openProductsPage: () -> Unit,
    val moduleProducts: MutableState<List<Product>>,
    val onOpenCaseList: () -> Unit,
    val todo: MutableState<NortafenApi.TodoCounts>,
    val onOpenBusiness: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Each call builds a new function from buildHomeItems instead of reusing one. Items therefore
     * come from the current field values and the current contents of the MutableState holders each
     * time the scope is filled.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and many share a type, so swapping two still compiles but wires
        // the wrong value; keep buildHomeItems' parameter order, with scope last.
        buildHomeItems(this.carousel,
        this.categories,
        this.byCategory,
        this.tagsTop,
        this.module,
        this.onSearch,
        this.onOpenHelp,
        this.onOpenMarket,
        this.onOpenTodo,
        this.onOpenSolutionList,
        this.onOpenAi,
        this.onOpenCart,
        this.onOpenSolution,
        this.onOpenOrder,
        this.onOpenSupport,
        this.onOpenCategory,
        this.loading,
        this.error,
        this.reload,
        this.featured,
        this.onOpenService,
        this.featuredSolutions,
        this.onOpenTag,
        this.cases,
        this.onOpenCase,
        this.onOpenLink,
        this.catFilter,
        this.moduleLoading,
        this.moduleError,
        this.slideVer,
        this.tagFilter,
        this.byTags,
        this.openProductsPage,
        this.moduleProducts,
        this.onOpenCaseList,
        this.todo,
        this.onOpenBusiness)(scope)
    }
}
