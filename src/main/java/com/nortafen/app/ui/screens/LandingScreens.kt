/*
 * Builds a scrolling landing page from a `LandingConfig`, plus three fixed configurations of it.
 * `LandingScreen` owns the screen state. A launched effect loads up to 12 services, either by
 * category subtree or by keyword search. The `LazyColumn` then shows the fixed sections, followed
 * by exactly one of: loading, error, empty, or service rows. The dev, AI and staff screens differ
 * only in the config they build, and they forward every callback unchanged, so all navigation
 * stays with the caller. The private section composables only read the config and call the
 * callbacks they receive.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.data.Product
import com.nortafen.app.ui.components.BlockList
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.components.RowDivider
import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Overlay
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

/**
 * Entry point shared by all three landing screens. It fetches services itself, so callers supply
 * only copy and navigation callbacks.
 */
@Composable
fun LandingScreen(
    config: LandingConfig,
    onOpenService: (Long) -> Unit,
    onSearch: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onSeeAllServices: (Long) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Services, error and the reload counter are kept as `MutableState` holders as well as
    // delegated vars, so the holders themselves can be handed to the error and service-row items.
    val servicesState = remember { mutableStateOf<List<Product>>(emptyList()) }
    var services by servicesState
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val reloadState = remember { mutableStateOf(0) }
    var reloadKey by reloadState

    // Keyed only on `reloadKey`, so it runs once when the screen enters composition and again each
    // time the counter changes. Changing the key cancels a load still in flight.
    LaunchedEffect(reloadKey) {
        // Both flags are reset before each attempt, so a retry hides the old error and shows the
        // spinner.
        loading = true; error = ""
        // Any exception stores its message, or a fixed fallback text when the message is null. The
        // `finally` block clears `loading` on both success and failure, so the spinner cannot stay
        // up after an attempt ends.
        try {
            // A non-null `categoryId` takes precedence over `keyword`. The keyword path runs only
            // when `categoryId` is null, and a null keyword is searched as an empty string.
            services = if (config.categoryId != null) {
                // The id list returned by `subtreeOf` for the configured category is sent as
                // `categoryIds`, with the server-side limit of 12.
                val ids = MarketCategories.subtreeOf(config.categoryId)
                NortafenApi.fetchServices(categoryIds = ids, limit = 12)
            } else {
                // The search result is cut to 12 on the client, matching the limit used on the
                // category path.
                NortafenApi.searchAll(config.keyword ?: "").products.take(12)
            }
        } catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { loading = false }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.spacedBy(Space.md),
    ) {
        item { LandingHero(onBack, config, onSeeAllServices, onOpenWeb, onSearch) }
        item { LandingIntro(config, onSearch) }
        item { LandingPitch(config) }
        // With no chips, the whole section is left out, so an untitled empty block never appears.
        if (config.chips.isNotEmpty()) item { LandingChips(config) }
        // The bar gets the current list, so its title count updates once loading finishes.
        item { LandingCtaBar(config, services, onSeeAllServices) }
        // Service list: loading, error with retry, empty, or rows
        when {
            // Branches are tested in order. Loading wins, then a non-blank error, then an empty
            // list. Otherwise one lazy item is emitted per service, built from its index and
            // `servicesState`. Old services are not cleared on reload, but they stay hidden behind
            // the loading branch.
            loading -> { item { LandingLoading() } }
            // The error item gets the state holders rather than their values, and the lambda it
            // returns is invoked with the current item scope.
            error.isNotBlank() -> { item { LandingErrorItem(errorState, reloadState)(this) } }
            services.isEmpty() -> { item { LandingEmpty() } }
            else -> items(services.size) { i -> LandingServiceItem(onOpenService, servicesState)(this, i) }
        }
        // The action item and bottom note are appended whatever state the service list is in.
        item { LandingActionItem(onOpenWeb)(this) }
        item { LandingBottomNote() }
    }
}

/** 底部大按钮 */
@Composable
internal fun BottomAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Fixed 48dp height. Clipping comes before the background and click handler, so the gradient
    // and the click area both follow the rounded corners.
    Box(
        modifier.height(48.dp).clip(RoundedCornerShape(Radius.md))
            .background(Grad.cta).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 软件开发 */
@Composable
fun DevLandingScreen(
    onOpenService: (Long) -> Unit,
    onSearch: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onSeeAllServices: (Long) -> Unit,
    onBack: (() -> Unit)? = null,
) = LandingScreen(
    config = LandingConfig(
        badge = "软件开发 · 小程序 · 网站 · 后台系统",
        title = "用标准化交付\n接住每一个个性化需求",
        subtitle = "模块化报价、阶段卡点、源码交付；改哪块只付哪块。",
        ctas = listOf(Cta("看现成服务", null, null, true), Cta("发布需求", web = "https://www.market.example/crowd-post.html")),
        featureTitle = "交付的三个层级",
        features = listOf(
            Feature("模块化", "按模块报价与交付，改哪块只付哪块", "小程序"),
            Feature("标准化", "同类需求同一套流程与验收卡点", "系统开发"),
            Feature("个性化", "标准化覆盖不了的单独定制", "定制开发"),
            Feature("源码交付", "不锁平台，交付源码与部署文档", null),
        ),
        stepTitle = "七个阶段，每阶段有准入卡点",
        steps = listOf(
            Step("需求诊断", "免费评估，明确业务目标与现状"),
            Step("方案与原型", "功能清单先行，先看原型再谈价"),
            Step("报价确认", "透明报价，无隐藏费用"),
            Step("迭代开发", "里程碑推进，进度在线确认"),
            Step("交付验收", "多端实测验收一次走完"),
            Step("上线后维护", "域名、备案、运维与监控"),
            Step("后续迭代", "按模块增减，持续演进"),
        ),
        chipTitle = "你会拿到什么",
        chips = listOf("源码与文档", "测试用例与报告", "接口文档", "部署与运维说明", "培训材料与录屏", "模块增减说明"),
        servicesTitle = "现成能用的，不必重新开发",
        categoryId = 500L,
    ),
    onOpenService, onSearch, onOpenWeb, onSeeAllServices, onBack,
)

/** AI 落地 */
@Composable
fun AiLandingScreen(
    onOpenService: (Long) -> Unit,
    onSearch: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onSeeAllServices: (Long) -> Unit,
    onBack: (() -> Unit)? = null,
) = LandingScreen(
    config = LandingConfig(
        badge = "AI 落地 · 场景诊断 · 模型选型 · 系统对接",
        title = "AI 项目失败，多数不是模型不行",
        subtitle = "是判断顺序错了：先场景、再数据、最后才是模型。",
        ctas = listOf(Cta("发布 AI 需求", web = "https://www.market.example/crowd-post.html"), Cta("搜 AI 服务", null, "AI")),
        featureTitle = "六个最容易见效的落点",
        features = listOf(
            Feature("智能客服与知识库", "产品资料、售后问答灌进知识库", "客服"),
            Feature("企业知识问答", "制度、文档、工单，一句话问出来", "知识库"),
            Feature("AI 内容生产", "详情页、文案、脚本批量出稿", "内容"),
            Feature("大模型接入与选型", "DeepSeek / 通义 / 混元 / 私有化", "大模型"),
            Feature("RPA 与流程自动化", "报表汇总、批量录入、跨系统对账", "RPA"),
            Feature("数据问答与报表", "自然语言查业务数据", "数据"),
        ),
        stepTitle = "AI 落地四步，每步都有交付物",
        steps = listOf(
            Step("找场景", "走一遍现有流程，按频次、耗时、出错代价选出第一个场景"),
            Step("选模型与做法", "按数据边界、并发量与预算对比模型；定接入方式"),
            Step("接系统", "对接接口、清洗数据、设计权限与操作留痕"),
            Step("看效果与迭代", "用上线前后同一组指标对比，有效果再扩下一个场景"),
        ),
        chipTitle = "判断顺序",
        chips = listOf(
            "① 场景：值不值得做",
            "② 数据：喂得进去吗",
            "③ 工程：接得进系统吗",
            "④ 模型：最后才选",
        ),
        servicesTitle = "AI 相关服务",
        keyword = "AI",
    ),
    onOpenService, onSearch, onOpenWeb, onSeeAllServices, onBack,
)

/** 共享员工 */
@Composable
fun StaffLandingScreen(
    onOpenService: (Long) -> Unit,
    onSearch: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onSeeAllServices: (Long) -> Unit,
    onBack: (() -> Unit)? = null,
) = LandingScreen(
    config = LandingConfig(
        badge = "共享员工 · 按需用人",
        title = "按需要人，不按编制",
        subtitle = "共享 IT、共享财税等岗位：忙季加人、淡季收回，成本随业务量走。",
        ctas = listOf(Cta("看共享岗位", null, null, true), Cta("发布需求", web = "https://www.market.example/crowd-post.html")),
        featureTitle = "哪些岗位适合做成共享",
        features = listOf(
            Feature("系统日常运维", "网站 / 小程序 / 系统的日常运维", "运维"),
            Feature("记账报税", "记账报税 / 票据 / 合规提醒", "记账"),
            Feature("品牌视觉", "品牌视觉 / 营销物料", "设计"),
            Feature("流程梳理", "流程梳理 / 系统搭建", "流程"),
            Feature("常年法律顾问", "合同审查、合规问答按次使用", "法务"),
            Feature("按流程可标准化", "标准化程度高的岗位都能评估", "共享员工"),
        ),
        stepTitle = "怎么开始",
        steps = listOf(
            Step("说清要什么", "岗位、工作量、时段；不确定也可以先聊"),
            Step("评估可标准化程度", "能标准化的才做共享，不合适的如实说"),
            Step("匹配接单人", "一套 SOP 交付，过程在平台上留痕"),
            Step("按工时或按项目结算", "不满意可更换接单人，交接文档齐全"),
        ),
        chipTitle = "质量怎么保证",
        chips = listOf(
            "一套 SOP，不靠个人经验",
            "任务与进度在账号里可查",
            "交付物模板化",
            "不满意可更换接单人",
        ),
        servicesTitle = "共享岗位",
        categoryId = 502L,
    ),
    onOpenService, onSearch, onOpenWeb, onSeeAllServices, onBack,
)

// ── 落地页各区块（文案全部来自 LandingConfig） ─────────────────────────────

// 渐变头图：返回、标签、标题、副标题与行动按钮。按钮按 Cta 的目标分派：网页 / 搜索 / 看全部服务。
@Composable
private fun LandingHero(
    onBack: (() -> Unit)?,
    config: LandingConfig,
    onSeeAllServices: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,
    onSearch: (String) -> Unit,
) {
    // Only the bottom corners are rounded. Padding is applied after the background, so the bottom
    // padding is filled with the gradient.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = Radius.xl, bottomEnd = Radius.xl))
            .background(Grad.hero)
            .padding(bottom = Space.xl),
    ) {
        // Without a back callback, a `Space.xl` spacer takes the button's place to keep some top
        // spacing.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
        } else {
            Spacer(Modifier.height(Space.xl))
        }
        Column(Modifier.padding(horizontal = Space.xl)) {
            Text(config.badge, color = Overlay.white70, fontSize = 12.sp)
            Spacer(Modifier.height(Space.sm))
            Text(config.title, color = Color.White, style = Type.heroTitle)
            Spacer(Modifier.height(Space.sm))
            Text(config.subtitle, color = Overlay.white70, style = Type.heroSub)
            Spacer(Modifier.height(Space.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // One white pill is drawn per Cta, all in a single non-wrapping Row.
                config.ctas.forEach { cta ->
                    Box(
                        Modifier.clip(RoundedCornerShape(Radius.pill))
                            .background(Color.White)
                            .clickable {
                                // The first matching target wins: web, then search, then see-all.
                                // A Cta marked see-all does nothing when `config.categoryId` is
                                // null, and a Cta with no target set ignores clicks.
                                when {
                                    cta.web != null -> onOpenWeb(cta.web)
                                    cta.search != null -> onSearch(cta.search)
                                    cta.seeAllServices -> config.categoryId?.let(onSeeAllServices)
                                }
                            }
                            .padding(horizontal = Space.lg, vertical = 9.dp),
                    ) { Text(cta.label, color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

// 能做什么：每项可带一个搜索词，点了按该词搜服务。
@Composable
private fun LandingIntro(config: LandingConfig, onSearch: (String) -> Unit) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        SectionTitle(config.featureTitle)
        Spacer(Modifier.height(Space.sm))
        BlockList {
            // A row is clickable only when its feature has a keyword. The chevron is shown under
            // the same condition, so the visible hint always matches the behaviour.
            config.features.forEachIndexed { i, f ->
                Row(
                    Modifier.fillMaxWidth()
                        .then(if (f.keyword != null) Modifier.clickable { onSearch(f.keyword) } else Modifier)
                        .padding(horizontal = Space.lg, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(f.title, color = Brand.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(3.dp))
                        Text(f.desc, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                    if (f.keyword != null) Text("›", color = Brand.ink3, fontSize = 18.sp)
                }
                // Dividers go between rows only, never after the last one; for example, four
                // features give three dividers.
                if (i != config.features.lastIndex) RowDivider(indent = Space.lg)
            }
        }
    }
}

// 流程：编号 + 步骤名 + 一句说明。
@Composable
private fun LandingPitch(config: LandingConfig) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        SectionTitle(config.stepTitle)
        Spacer(Modifier.height(Space.sm))
        CyCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.md)) {
                // Step numbers are the list index plus one, so seven steps are labelled 1 to 7 in
                // list order.
                config.steps.forEachIndexed { i, step ->
                    Row(verticalAlignment = Alignment.Top) {
                        // A 22dp circular badge holds the number, with the step text taking the
                        // remaining width beside it.
                        Box(
                            Modifier.size(22.dp).clip(CircleShape).background(Brand.blueLight),
                            contentAlignment = Alignment.Center,
                        ) { Text("${i + 1}", color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.width(Space.md))
                        Column(Modifier.weight(1f)) {
                            Text(step.title, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(step.desc, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
                        }
                    }
                }
            }
        }
    }
}

// 交付物 / 要点：标题 + 一组标签。
@Composable
private fun LandingChips(config: LandingConfig) {
    Column(Modifier.padding(horizontal = Space.lg)) {
        SectionTitle(config.chipTitle)
        Spacer(Modifier.height(Space.sm))
        Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Chips are laid out two per row. Six chips make three rows, and an odd count leaves
            // the last row with a single chip.
            config.chips.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                    row.forEach { PillTag(it, Brand.blue, Brand.blueLight) }
                }
            }
        }
    }
}

// 服务列表的标题行：有分类的落地页可「查看全部」进企服市场该分类。
@Composable
private fun LandingCtaBar(config: LandingConfig, services: List<Product>, onSeeAllServices: (Long) -> Unit) {
    // The count is appended only when the list is non-empty; for example, five services give
    // "title · 5". The action label and handler are both derived from `categoryId`, so both are
    // present or both are null. The keyword-based AI screen passes neither.
    SectionTitle(
        if (services.isEmpty()) config.servicesTitle else "${config.servicesTitle} · ${services.size}",
        actionLabel = config.categoryId?.let { "查看全部" },
        onAction = config.categoryId?.let { id -> { onSeeAllServices(id) } },
        modifier = Modifier.padding(horizontal = Space.lg),
    )
}

@Composable
private fun LandingLoading() {
    // A fixed 160dp box reserves room for the spinner inside the lazy list.
    Box(Modifier.fillMaxWidth().height(160.dp)) { LoadingBox() }
}

@Composable
private fun LandingEmpty() {
    // Shown only after a successful load that returned no services.
    EmptyBox("暂时没有相关服务", "可以直接发布需求，或联系顾问帮你找。")
}

@Composable
private fun LandingBottomNote() {
    // Trailing space after the last item, so the list does not end flush with the screen edge.
    Spacer(Modifier.height(Space.xl))
}
