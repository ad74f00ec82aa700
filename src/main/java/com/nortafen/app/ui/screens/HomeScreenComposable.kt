/*
 * Renders the home feed as one lazy column whose content changes with the selected module: home,
 * products, solutions, market or AI. One effect loads the featured products and then the extra
 * home data whenever reload changes. A second effect loads per-module data when the module or
 * slideVer changes, and it skips HOME and PRODUCTS. The carousel uses backend slides for the
 * module's slide category and falls back to built-in cards made from the loaded lists. Module
 * solutions are grouped into categories and top tags and filtered by the chosen one, then
 * everything is passed to buildHomeItems.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.HomeSlides
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.data.Product
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.ui.components.HomeBannerSlide
import com.nortafen.app.ui.theme.Space
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

@Composable
fun HomeScreen(
  onOpenCategory: (Long) -> Unit,
  onOpenService: (Long) -> Unit,
  onOpenMarket: () -> Unit,
  onSearch: (String) -> Unit,
  onOpenLogin: () -> Unit,
  onOpenLink: (String) -> Unit = {},
  onOpenAccount: () -> Unit = {},
  onOpenOrders: () -> Unit = {},
  onOpenCase: () -> Unit = {},
  onOpenSolution: () -> Unit = {},
  onOpenTag: (Long) -> Unit = {},
  onOpenCaseList: () -> Unit = {},
  onOpenSolutionList: () -> Unit = {},
  onOpenAi: () -> Unit = {},
  onOpenCart: () -> Unit = {},
  onOpenOrder: () -> Unit = {},
  onOpenMessages: () -> Unit = {},
  onOpenSupport: () -> Unit = {},
  onOpenProfile: () -> Unit = {},
  onOpenTodo: () -> Unit = {},
  onOpenHelp: () -> Unit = {},
  onOpenBusiness: () -> Unit = {},
) {
  val featured = remember { mutableStateOf<List<Product>>(emptyList()) }
  val featuredSolutions = remember { mutableStateOf<List<SolutionHit>>(emptyList()) }
  val cases = remember { mutableStateOf<List<CaseHit>>(emptyList()) }
  // Starts true so the first frame shows loading before the first featured fetch finishes.
  val loading = remember { mutableStateOf(true) }
  val error = remember { mutableStateOf("") }
  // Counter used as the home effect key: any new value cancels the running load and starts it
  // again from the featured fetch.
  val reload = remember { mutableStateOf(0) }
  val todo = remember { mutableStateOf(NortafenApi.TodoCounts()) }
  // 当前选中的首页模块
  val module = remember { mutableStateOf(HomeModule.HOME) }
  // 各模块独立数据（选模块时才拉取）
  val moduleProducts = remember { mutableStateOf<List<Product>>(emptyList()) }
  val moduleSolutions = remember { mutableStateOf<List<SolutionHit>>(emptyList()) }
  val moduleLoading = remember { mutableStateOf(false) }
  val moduleError = remember { mutableStateOf("") }
  // 递增此值会让模块数据 effect 重新拉取
  val slideVer = remember { mutableStateOf(0) }
  // 轮播：按分类存放，先用本地缓存
  val slidesByCat = remember { mutableStateOf(HomeSlides.cached() ?: emptyMap()) }
  // 分类 / 标签筛选（"" = 不过滤）
  val catFilter = remember { mutableStateOf("") }
  val tagFilter = remember { mutableStateOf("") }
  // 模块切换时拉取该模块独立数据（首页与产品模块不拉取）
  LaunchedEffect(module.value, slideVer.value) {
    // Because these two modules return early, moduleProducts keeps whatever MARKET or AI stored
    // last, and the PRODUCTS fallback carousel reads that.
    if (module.value == HomeModule.HOME || module.value == HomeModule.PRODUCTS) return@LaunchedEffect
    moduleLoading.value = true
    moduleError.value = ""
    try {
      when (module.value) {
        HomeModule.SOLUTIONS -> moduleSolutions.value = NortafenApi.fetchSolutionList()
        HomeModule.MARKET -> moduleProducts.value = NortafenApi.fetchServices(sort = "price", limit = 10)
        HomeModule.AI -> moduleProducts.value = NortafenApi.fetchServices(categoryIds = MarketCategories.subtreeOf(501), sort = "featured", limit = 8)
        HomeModule.HOME, HomeModule.PRODUCTS -> Unit
      }
    } catch (e: CancellationException) {
      // Rethrown so that switching module mid-fetch stops this run instead of being caught below
      // and shown as an error.
      throw e
    } catch (e: Exception) {
      // Any other failure becomes a visible message, with a fixed text when the exception has no
      // message.
      moduleError.value = e.message ?: "网络异常"
    } finally {
      // Runs on success, failure and cancellation, so the module spinner is never left on by this
      // run.
      moduleLoading.value = false
    }
  }
  LaunchedEffect(reload.value) {
    loading.value = true
    error.value = ""
    try {
      featured.value = NortafenApi.fetchFeatured(6)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      error.value = e.message ?: "网络异常"
    } finally {
      // The isActive check keeps a run cancelled by a new reload value from clearing the loading
      // flag that the new run has just set.
      if (isActive) loading.value = false
    }
    // 再加载方案、案例、待办与轮播数据
    coroutineScope {
      // Reached whether the featured fetch succeeded or failed, since that error is caught above.
      // It stays inside this effect's coroutine, so a new reload value cancels it as well.
      loadHomeExtras(featuredSolutions, cases, todo, slidesByCat)
    }
  }

  // A module whose slideCategory has no entry gets an empty list, and that selects the built-in
  // fallback carousel below.
  val baseSlides = slidesByCat.value[module.value.slideCategory].orEmpty()

  // 轮播点击回退：跳当前模块落地页
  val openProductsPage = remember(onOpenLink) { { onOpenLink("https://www.vendor.example/products.html") } }
  // The lambda reads module.value at click time, so the remembered instance follows module
  // switches without being rebuilt.
  val onModuleClick = remember(onOpenMarket, openProductsPage, onOpenSolution, onOpenAi) {
    {
      when (module.value) {
        HomeModule.HOME -> openProductsPage()
        HomeModule.PRODUCTS -> onOpenMarket()
        HomeModule.SOLUTIONS -> onOpenSolution()
        HomeModule.MARKET -> onOpenMarket()
        HomeModule.AI -> onOpenAi()
      }
    }
  }

  // 当前模块的数据依赖字段：carousel 用
  val heroProducts = featured.value
  val modProducts = moduleProducts.value
  val modSolutions = moduleSolutions.value
  val heroCases = cases.value

  // 后台数据优先；只有后台没给这个模块配图时，才用 App 内置兜底。
  // 这样运营在后台改轮播图时，App 不会继续展示旧内置卡片。
  val carousel = remember(module.value, heroProducts, modProducts, modSolutions, heroCases, baseSlides, featuredSolutions.value) {
    if (baseSlides.isNotEmpty()) {
      baseSlides.map { s ->
        HomeBannerSlide(
          s.title.ifBlank { module.value.label }, s.subtitle, s.imageUrl,
          // 有后台链接则打开链接，否则跳当前模块落地页
          onClick = {
            val targetLink = s.webLink
            if (targetLink != null) {
              // A backend link wins; a null webLink falls back to the current module's landing
              // action.
              onOpenLink(targetLink)
            } else {
              onModuleClick()
            }
          },
        )
      }
    } else {
      buildList {
        when (module.value) {
          HomeModule.HOME -> {
            // 首页：精选产品、方案、案例的封面卡
            featured.value.take(2).forEach { p -> addCover(p.name, p.intro, p.cover) { onOpenService(p.id) } }
            featuredSolutions.value.take(2).forEach { s -> addCover(s.name, s.intro, s.cover) { onOpenSolution() } }
            cases.value.take(1).forEach { c -> addCover(c.name, c.intro, c.cover) { onOpenCase() } }
            if (isEmpty()) add(HomeBannerSlide("需求市场", "公开需求、报价公开，按里程碑验收付款", null, onClick = { onOpenSupport() }))
          }
          HomeModule.PRODUCTS -> {
            addArt(
              "https://static.vendor.example/banners/product.png",
              "产品与服务", "明码标价 · 在线下单 · 进度可查",
            ) { onOpenMarket() }
            moduleProducts.value.take(3).forEach { p -> addCover(p.name, p.intro, p.cover) { onOpenService(p.id) } }
          }
          HomeModule.SOLUTIONS -> {
            addArt(
              "https://static.vendor.example/banners/solution.png",
              "行业解决方案", "已经跑通的行业方案与交付清单",
            ) { onOpenSolution() }
            moduleSolutions.value.take(3).forEach { s -> addCover(s.name, s.intro, s.cover) { onOpenSolution() } }
          }
          HomeModule.MARKET -> {
            addArt(
              "https://static.vendor.example/banners/market.png",
              "企服市场", "知识产权、资质、财税、设计、营销一站买齐",
            ) { onOpenMarket() }
            // MARKET fallback uses the home featured list, not the moduleProducts fetched for this
            // module.
            featured.value.take(2).forEach { p -> addCover(p.name, p.intro, p.cover) { onOpenService(p.id) } }
          }
          HomeModule.AI -> {
            addArt(
              "https://static.vendor.example/banners/ai.png",
              "AI 落地", "选型 → 接入 → 运营，一条链路交付",
            ) { onOpenAi() }
            moduleProducts.value.take(3).forEach { p -> addCover(p.name, p.intro, p.cover) { onOpenService(p.id) } }
          }
        }
      }
    }
  }

  // 分类 / 标签：从解决方案按 category / tags 聚合
  val categories = remember(modSolutions) {
    // Blank and "通用" categories are dropped and the rest are ordered by count. For example, A, A,
    // B, 通用 gives [A, B], and ties keep their first-seen order because the sort is stable.
    modSolutions.mapNotNull { it.category?.trim()?.takeIf { c -> c.isNotBlank() && c != "通用" } }
      .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
  }
  // Tags 只取 category 为空或“通用”的解决方案，排除含“全部”的词，按出现次数取前 6 个
  val tagsTop = remember(modSolutions) {
    // Tags are split on ASCII and full-width commas and semicolons and on the enumeration comma,
    // then trimmed, and blank pieces are dropped.
    modSolutions.filter { it.category.isNullOrBlank() || it.category!!.trim() == "通用" }
      .flatMap { it.tags.split(",", "，", "、", ";", "；").map { t -> t.trim() }.filter { t -> t.isNotBlank() } }
      .filterNot { it.contains("全部") }
      .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }.take(6)
  }
  // 按分类 / 标签 过滤
  val byCategory = remember(modSolutions, catFilter.value) {
    modSolutions.filter {
      val c = it.category?.trim().orEmpty()
      // A blank catFilter keeps every solution with a real category; otherwise only exact matches
      // on the trimmed category are kept.
      c.isNotBlank() && c != "通用" && (catFilter.value.isBlank() || c == catFilter.value)
    }
  }
  val byTags = remember(modSolutions, tagFilter.value) {
    modSolutions.filter {
      val c = it.category?.trim().orEmpty()
      // A solution matches only when one of its trimmed tags equals tagFilter exactly; substrings
      // do not count.
      val ts = it.tags.split(",", "，", "、", ";", "；").map { t -> t.trim() }
      (c.isBlank() || c == "通用") && (tagFilter.value.isBlank() || ts.contains(tagFilter.value))
    }
  }

  // HOME gets a slightly different gradient from the other modules, so the background changes
  // along with the module.
  val background = Modifier
    .fillMaxSize()
    .background(
      if (module.value == HomeModule.HOME) {
        Brush.verticalGradient(
          listOf(
            Color(0xFFF1F5FF),
            Color(0xFFF6F8FF),
            Color.White,
          ),
        )
      } else {
        Brush.verticalGradient(
          listOf(
            Color(0xFFE9F0FF), // 冷蓝白渐变
            Color(0xFFF3F7FF),
            Color.White,
          ),
        )
      },
    )
  LazyColumn(
    modifier = background,
    verticalArrangement = Arrangement.spacedBy(Space.md),
  ) {
    // buildHomeItems returns a LazyListScope function that is applied to this scope. It receives
    // the MutableState holders themselves rather than their values, so the items can read current
    // state and change it.
    buildHomeItems(
      carousel,
      categories,
      byCategory,
      tagsTop,
      module,
      onSearch,
      onOpenHelp,
      onOpenMarket,
      onOpenTodo,
      onOpenSolutionList,
      onOpenAi,
      onOpenCart,
      onOpenSolution,
      onOpenOrder,
      onOpenSupport,
      onOpenCategory,
      loading,
      error,
      reload,
      featured,
      onOpenService,
      featuredSolutions,
      onOpenTag,
      cases,
      onOpenCase,
      onOpenLink,
      catFilter,
      moduleLoading,
      moduleError,
      slideVer,
      tagFilter,
      byTags,
      openProductsPage,
      moduleProducts,
      onOpenCaseList,
      todo,
      onOpenBusiness,
    )(this)
  }
}
