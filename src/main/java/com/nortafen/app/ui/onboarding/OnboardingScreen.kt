/*
 * Shows a five-page swipeable onboarding over a drawn gradient background, with a top bar and
 * footer layered above the pager inside one BoxWithConstraints. Every size is a design value times
 * s, the screen width divided by 1080, so the layout scales with width. Artwork and the brand mark
 * are decoded once in a LaunchedEffect into snapshot state, so each image appears as soon as it is
 * decoded and is left out if decoding fails. The pager's currentPage drives the page counter, the
 * dot row and the footer button, and the footer either advances the pager or, on the last page,
 * calls onFinish, as Skip does.
 */
package com.nortafen.app.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.nortafen.app.platform.decodeImageBitmap
import com.nortafen.app.platform.platformLog
import com.nortafen.app.resources.Res
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 插画与品牌印章的资源路径（composeResources 默认命名空间 files/）。 */
private const val ART_ONBOARDING = "files/onboarding_"
private const val BRAND_MARK = "files/brand_mark.png"

/** 设计稿尺寸。 */
private const val DESIGN_H = 1920f
private const val DESIGN_W = 1080f

private val BrandBlue = Color(0xFF2B4BF2)
private val BrandViolet = Color(0xFF6E4BFF)
private val InkStrong = Color(0xFF1E2740)
private val InkSub = Color(0xFF5A6480)
private val DotIdle = Color(0xFFCBD6E8)
private val StepGray = Color(0xFF95A0B8)
private val ArcCyanStart = Color(0xFF00C2FF)
private val ArcCyanMid = Color(0xFF2FD0FF)

/**
 * Each entry carries exactly seven curve offsets, the count drawLightArc needs for its two joined
 * cubic segments. Its first argument matches its list position, and OnboardingPagerContent looks
 * art up by page.index.
 */
internal val ONBOARDING_PAGES: List<OnboardingPage> = listOf(
    OnboardingPage(
        0, "files/onboarding_1.webp", "把复杂的事", "交给", "茸茸",
        "企服需求、软件交付、知识产权、财税资质\n一站说清，一键推进。",
        "开始了解", true, 1210f, -40f, -30f,
        listOf(
            Offset(985f, 1500f), Offset(1015f, 1300f), Offset(905f, 1120f), Offset(785f, 985f),
            Offset(705f, 895f), Offset(600f, 825f), Offset(520f, 700f),
        ),
    ),
    OnboardingPage(
        1, "files/onboarding_2.webp", "一句话", "说清", "需求",
        "打字、语音、发张图都行。\n茸茸会先给结论：能不能做、大概多久、多少钱。",
        "下一步", false, 1240f, -60f, -90f,
        listOf(
            Offset(1000f, 1530f), Offset(1020f, 1320f), Offset(905f, 1140f), Offset(785f, 1000f),
            Offset(700f, 905f), Offset(595f, 830f), Offset(515f, 705f),
        ),
    ),
    OnboardingPage(
        2, "files/onboarding_3.webp", "当天就能", "", "对上人",
        "需求派给合适的顾问与共享员工，\n资质、案例、报价公开可查。",
        "下一步", false, 1300f, -50f, -70f,
        listOf(
            Offset(995f, 1550f), Offset(1020f, 1340f), Offset(900f, 1150f), Offset(780f, 1015f),
            Offset(695f, 920f), Offset(590f, 840f), Offset(510f, 715f),
        ),
    ),
    OnboardingPage(
        3, "files/onboarding_4.webp", "每一步", "都", "看得见",
        "需求拆成阶段任务，进度、交付物、\n谁在做什么，随时打开就能看到。",
        "下一步", false, 1320f, -60f, -80f,
        listOf(
            Offset(1005f, 1570f), Offset(1025f, 1350f), Offset(905f, 1165f), Offset(785f, 1025f),
            Offset(700f, 930f), Offset(590f, 850f), Offset(505f, 725f),
        ),
    ),
    OnboardingPage(
        4, "files/onboarding_5.webp", "交付能验收", "才算", "完成",
        "文件在线预览、逐项验收、留痕归档。\n后续维护，茸茸还在这儿。",
        "开始使用", true, 1260f, -70f, -40f,
        listOf(
            Offset(975f, 1510f), Offset(1005f, 1310f), Offset(895f, 1130f), Offset(775f, 990f),
            Offset(690f, 900f), Offset(585f, 820f), Offset(505f, 695f),
        ),
    ),
)

/**
 * 入场引导：5 页横滑，各页配独立插画；底部页码（当前页为胶囊）。
 * 所有尺寸按设计稿宽 1080 等比换算。
 */
@Composable
public fun OnboardingScreen(
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page count is read through a lambda, so it always equals the list size; every
    // currentPage index the footer and top bar use stays within 0 until that size.
    val pagerState = rememberPagerState(pageCount = { ONBOARDING_PAGES.size })
    val scope = rememberCoroutineScope()
    // This is a snapshot map, so each entry written by the loader recomposes the pages that read
    // it. A page whose decode failed has no entry, and its art stays null.
    val artCache: SnapshotStateMap<Int, ImageBitmap> = remember { mutableStateMapOf() }
    val brandMark: MutableState<ImageBitmap?> = remember { mutableStateOf(null) }
    // The Unit key runs the loader once while this screen stays in composition. Images decode one
    // after another in list order, so earlier pages get their art first.
    LaunchedEffect(Unit) {
        ONBOARDING_PAGES.forEach { page ->
            loadBitmap(page.art)?.let { artCache[page.index] = it }
        }
        // The brand mark loads only after all five illustrations, so the watermark and top-bar
        // logo are the last images to appear.
        brandMark.value = loadBitmap(BRAND_MARK)
    }

    BoxWithConstraints(modifier.fillMaxSize().clipToBounds().background(Color.White)) {
        // s is dp per design unit. For example, a 360dp-wide screen gives s = 360 / 1080 ≈ 0.333,
        // so a 96-unit margin becomes 32dp.
        val s = maxWidth.value / DESIGN_W
        // Insets are kept in dp and added to the scaled paddings, so the top bar and footer clear
        // status and navigation bars without affecting the scale.
        val insets = WindowInsets.safeDrawing.asPaddingValues()
        val topPad = insets.calculateTopPadding().value
        val bottomPad = insets.calculateBottomPadding().value

        // The background is drawn first so the watermark, pager, top bar and footer all paint over
        // it.
        OnboardingBackground()

        // 水印印章：低透明度
        brandMark.value?.let { mark ->
            Image(
                bitmap = mark,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(150.dp * s, 40.dp * s)
                    .size(560.dp * s)
                    .alpha(0.028f),
                contentScale = ContentScale.Fit,
            )
        }

        // OnboardingPagerContent picks the page by pager position and its art by page.index, the
        // key the loader stores it under.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { pageIdx ->
            OnboardingPagerContent(artCache, s, topPad)(this, pageIdx)
        }

        // The top bar is placed after the pager so it draws above the pages and its Skip target
        // receives taps before the pager does.
        TopBar(
            modifier = Modifier.align(Alignment.TopStart),
            scale = s,
            topPadding = topPad,
            currentPage = pagerState.currentPage,
            logo = brandMark.value,
            onSkip = {
                platformLog("Onboarding", "tap skip @page=${pagerState.currentPage + 1}")
                onFinish()
            },
        )

        // onNext compares the next index with the page count. On the last page, index 4, next is
        // 5, so it calls onFinish instead of scrolling.
        Footer(
            modifier = Modifier.align(Alignment.BottomStart),
            scale = s,
            bottomPad = bottomPad,
            currentPage = pagerState.currentPage,
            onNext = {
                val next = pagerState.currentPage + 1
                platformLog("Onboarding", "tap next @page=${pagerState.currentPage + 1} -> $next")
                if (next < ONBOARDING_PAGES.size) scope.launch { scrollToPage(pagerState, next) }
                else onFinish()
            },
        )
    }
}

/* ==================== 背景 ==================== */

/** 浅色竖向渐变底 ＋ 三处椭圆晕染：左上紫色、右下青蓝、白色高光。 */
@Composable
private fun OnboardingBackground() {
    Canvas(Modifier.fillMaxSize()) {
        // u converts design units to canvas pixels using the canvas width, and h is the full
        // height. Bottom-anchored glows subtract from h, so they stay near the bottom edge
        // whatever the aspect ratio.
        val u = size.width / DESIGN_W // 设计稿单位
        val h = size.height
        drawRect(
            Brush.verticalGradient(
                0.0f to Color(0xFFFBFCFE),
                0.5f to Color(0xFFF4F8FE),
                1.0f to Color(0xFFE7EFFB),
            ),
        )
        // 左上紫色晕：半轴 900×640，中心 (64.8, 38.4)
        radialGlow(Offset(64.8f * u, 38.4f * u), 900f * u, 640f * u, BrandViolet, 0.13f, 0.62f)
        // 右下青蓝晕：半轴 1200×900
        radialGlow(Offset(799.2f * u, h - 307.2f * u), 1200f * u, 900f * u, ArcCyanStart, 0.18f, 0.64f)
        // 白色高光晕（画在青晕之上）：半轴 900×780
        radialGlow(Offset(712.8f * u, h - 460.8f * u), 900f * u, 780f * u, Color.White, 0.96f, 0.68f)
    }
}

/** 椭圆辐射渐变：以 [center] 为中心、[rx]×[ry] 为半轴，中心 [color]@[alpha]，到 [fadeStop] 处衰减为透明。 */
private fun DrawScope.radialGlow(
    center: Offset,
    rx: Float,
    ry: Float,
    color: Color,
    alpha: Float,
    fadeStop: Float,
) {
    // A zero or negative radius would make k = ry / rx infinite, NaN or negative, so the glow is
    // skipped instead.
    if (rx <= 0f || ry <= 0f) return
    // The gradient reaches full transparency at fadeStop times rx and stays clear to the rim. For
    // example, with rx = 900u and fadeStop 0.62, the colour is gone at 558u from the centre.
    val brush = Brush.radialGradient(
        0.0f to color.copy(alpha = alpha),
        fadeStop to color.copy(alpha = 0.0f),
        1.0f to color.copy(alpha = 0.0f),
        center = center,
        radius = rx,
    )
    // The brush is circular, so the circle is squashed vertically about the centre to make an
    // ellipse. For example, 900×640 gives k ≈ 0.711, so the vertical reach becomes 640u.
    val k = ry / rx
    withTransform({ scale(scaleX = 1f, scaleY = k, pivot = center) }) {
        drawCircle(brush, radius = rx, center = center)
    }
}

/* ==================== 单页 ==================== */

/** 单页 = 该页描线 ＋ 专属插画 ＋ 标题文案。 */
@Composable
internal fun PageLayer(
    page: OnboardingPage,
    art: ImageBitmap?,
    scale: Float,
    topPadding: Float,
) {
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize()) {
        // 1) 该页专属描线
        Canvas(Modifier.fillMaxSize()) { drawLightArc(page.curve, scale, size.height) }

        // 2) 专属插画：尺寸与底部锚点来自该页参数，宽度按图片比例换算
        art?.let { img ->
            val artH = page.artH * scale
            // The width follows the bitmap's own aspect ratio, so FillBounds does not distort it.
            // For example, artH 1210 at s = 1/3 gives about 403dp high, and an 800×1000 image is
            // then about 323dp wide.
            val artW = artH * (img.width.toFloat() / img.height)
            Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (page.artR * scale).dp, y = (-page.artB * scale).dp)
                    .width(artW.dp)
                    .height(artH.dp),
                contentScale = ContentScale.FillBounds,
            )
        }

        // 3) 标题/副标题
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 96.dp * scale, top = topPadding.dp + 228.dp * scale, end = 96.dp * scale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = buildAnnotatedString {
                    append(page.titleLine1)
                    append("\n")
                    if (page.titleLine2.isNotEmpty()) append(page.titleLine2)
                    withStyle(
                        SpanStyle(brush = Brush.linearGradient(colors = listOf(BrandBlue, BrandViolet))),
                    ) {
                        append(page.titleHighlight)
                    }
                },
                style = TextStyle(
                    color = InkStrong,
                    fontSize = with(density) { (88f * scale).dp.toSp() },
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = with(density) { (-2.5f * scale).dp.toSp() },
                    lineHeight = with(density) { (88f * 1.16f * scale).dp.toSp() },
                ),
            )
            // Font sizes in this column are given as dp and then converted with toSp, which
            // divides by the font scale, so text keeps its design proportion to the layout
            // whatever the system font size.
            Spacer(Modifier.height(34.dp * scale))
            Text(
                text = page.sub,
                style = TextStyle(
                    color = InkSub,
                    fontSize = with(density) { (30f * scale).dp.toSp() },
                    lineHeight = with(density) { (30f * 1.70f * scale).dp.toSp() },
                ),
            )
        }
    }
}

/** 光弧：同一渐变画三层描边（外发光、中层、细芯），渐变由右下向左上。坐标按设计稿底边对齐画布底边换算。 */
private fun DrawScope.drawLightArc(pts: List<Offset>, u: Float, h: Float) {
    if (pts.size < 7) return
    // Design y counts from the top of a 1920-tall design, so distance from the design bottom is
    // mapped onto the canvas bottom. For example, y = 1500 with u = 1 and h = 2000 gives 2000 −
    // 420 = 1580.
    fun m(p: Offset) = Offset(p.x * u, h - (DESIGN_H - p.y) * u)
    // pts[3] ends the first cubic and starts the second, so the arc runs as one continuous path
    // from pts[0] to pts[6].
    val path = Path().apply {
        moveTo(m(pts[0]).x, m(pts[0]).y)
        cubicTo(m(pts[1]).x, m(pts[1]).y, m(pts[2]).x, m(pts[2]).y, m(pts[3]).x, m(pts[3]).y)
        cubicTo(m(pts[4]).x, m(pts[4]).y, m(pts[5]).x, m(pts[5]).y, m(pts[6]).x, m(pts[6]).y)
    }
    // Gradient ends come from the path bounds, so the colour ramp follows each page's own curve
    // rather than fixed canvas points.
    val b = path.getBounds()
    val g = Brush.linearGradient(
        0.0f to ArcCyanStart.copy(alpha = 0.0f),
        0.35f to ArcCyanMid.copy(alpha = 0.65f),
        1.0f to BrandViolet.copy(alpha = 0.10f),
        start = Offset(b.right, b.bottom),
        end = Offset(b.left + b.width * 0.20f, b.top),
    )
    // The three strokes share one path and one brush and are drawn widest first, so the 8u and 3u
    // cores sit on top of the 22u faint glow.
    drawPath(path, g, style = Stroke(width = 22f * u, cap = StrokeCap.Round, join = StrokeJoin.Round), alpha = 0.20f)
    drawPath(path, g, style = Stroke(width = 8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round), alpha = 0.55f)
    drawPath(path, g, style = Stroke(width = 3f * u, cap = StrokeCap.Round, join = StrokeJoin.Round), alpha = 0.55f)
}

/* ==================== 顶部 / 底部 ==================== */

@Composable
private fun TopBar(
    modifier: Modifier = Modifier,
    scale: Float,
    topPadding: Float,
    currentPage: Int,
    logo: ImageBitmap?,
    onSkip: () -> Unit,
) {
    val density = LocalDensity.current
    // The same 96-unit margin is used by PageLayer's text column and the footer, so the logo,
    // title and button line up on the left.
    val basePadding = 96f * scale
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = basePadding.dp,
                top = (basePadding + topPadding).dp,
                end = basePadding.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // With no logo decoded yet, the image and its spacer are both skipped, and the name text
        // moves to the start edge.
        logo?.let { img ->
            Image(
                bitmap = img,
                contentDescription = "星帆科技",
                modifier = Modifier.size(54.dp * scale),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(18.dp * scale))
        }
        Text(
            text = "星帆科技",
            style = TextStyle(
                color = BrandBlue,
                fontSize = with(density) { (26f * scale).dp.toSp() },
                fontWeight = FontWeight.Bold,
                letterSpacing = with(density) { (16f / 32f * scale).dp.toSp() },
            ),
        )
        // The weighted spacer takes all free width, pushing the page counter and Skip against the
        // end margin.
        Spacer(Modifier.weight(1f))
        Text(
            text = "${currentPage + 1} / ${ONBOARDING_PAGES.size}",
            style = TextStyle(color = StepGray, fontSize = with(density) { (24f * scale).dp.toSp() }),
        )
        // The Skip box below has an unscaled minimum of 56×44dp, so it stays large enough to tap
        // even when s is small.
        Spacer(Modifier.width(10.dp * scale))
        // 跳过：保证最小点击区域
        Box(Modifier
            .defaultMinSize(minWidth = 56.dp, minHeight = 44.dp)
            .clickable(onClick = onSkip)
            .padding(horizontal = (6f * scale + 4).dp, vertical = 4.dp),
            contentAlignment = Alignment.Center) {
            Text(
                text = "跳过",
                style = TextStyle(
                    color = BrandBlue,
                    fontSize = with(density) { (24f * scale).dp.toSp() },
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
    }
}

@Composable
private fun Footer(
    modifier: Modifier = Modifier,
    scale: Float,
    bottomPad: Float,
    currentPage: Int,
    onNext: () -> Unit,
) {
    val density = LocalDensity.current
    // currentPage always comes from the pager, so the index is within the list, and the button
    // label and style follow the settled page.
    val pageData = ONBOARDING_PAGES[currentPage]
    val padH = 96f * scale
    val padV = 88f * scale
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = padH.dp,
                end = padH.dp,
                bottom = (padV + bottomPad).dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 页码胶囊
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy((14f * scale).dp),
        ) {
            // Only the current index gets the wide 54-unit gradient pill, and the others are
            // 15-unit dots. At s = 1/3 that is 18dp against 5dp.
            ONBOARDING_PAGES.forEachIndexed { i, _ ->
                val w = if (i == currentPage) 54f * scale else 15f * scale
                Box(
                    modifier = Modifier
                        .width(w.dp)
                        .height(15f * scale.dp)
                        .clip(RoundedCornerShape(8f * scale.dp))
                        .background(
                            if (i == currentPage) Brush.linearGradient(listOf(BrandBlue, BrandViolet))
                            else SolidColor(DotIdle),
                        ),
                )
            }
        }
        Spacer(Modifier.height(40.dp * scale))

        OnboardingButton(
            label = pageData.button,
            primary = pageData.primary,
            scale = scale,
            onClick = onNext,
            fontSize = with(density) { (36f * scale).dp.toSp() },
        )
    }
}

@Composable
private fun OnboardingButton(
    label: String,
    primary: Boolean,
    scale: Float,
    onClick: () -> Unit,
    fontSize: TextUnit,
) {
    val density = LocalDensity.current
    val shape = RoundedCornerShape(55f * scale.dp)
    // 主按钮：品牌蓝投影
    val withShadow = if (primary) {
        // The shadow is applied before clip and with clip = false, so it spreads outside the
        // rounded shape instead of being cut off.
        Modifier.shadow(
            elevation = 16f * scale.dp + 6.dp,
            shape = shape,
            clip = false,
            ambientColor = BrandBlue.copy(alpha = 0.45f),
            spotColor = BrandBlue.copy(alpha = 0.55f),
        )
    } else Modifier
    // Offset.Infinite as the end makes the gradient run to the far corner of whatever size the box
    // gets.
    val primaryFill: Brush = Brush.linearGradient(
        colors = listOf(BrandBlue, BrandViolet),
        start = Offset.Zero,
        end = Offset.Infinite,
    )
    val fill: Brush = if (primary) primaryFill else SolidColor(Color.White.copy(alpha = 0.88f))
    // Only the secondary button has a border. It is applied after clip and background, so it draws
    // over the translucent white fill along the same rounded shape.
    val border = if (primary) Modifier else Modifier.border(2f * scale.dp, BrandBlue.copy(alpha = 0.22f), shape)

    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(110f * scale.dp)
            .then(withShadow)
            .clip(shape)
            .background(fill)
            .then(border)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = if (primary) Color.White else BrandBlue,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                letterSpacing = with(density) { (1.0f * scale).dp.toSp() },
            ),
        )
    }
}

/**
 * Decoding runs on Dispatchers.Default, off the main thread. Any exception from reading or
 * decoding becomes null, which callers treat as "no image".
 */
private suspend fun loadBitmap(path: String): ImageBitmap? = withContext(Dispatchers.Default) {
    runCatching { decodeImageBitmap(Res.readBytes(path)) }.getOrNull()
}
