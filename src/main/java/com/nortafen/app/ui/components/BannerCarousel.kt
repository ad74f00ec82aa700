/*
 * Shows a full-width, fixed-height pager of slides; each is an edge-to-edge image with a bottom
 * gradient and a title/subtitle caption, and the whole slide is the tap target. Three consumers
 * share one pager state: the pager itself, the auto-scroll coroutine that advances it, and the dot
 * row, which reads currentPage to pick the active dot.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Overlay
import com.nortafen.app.ui.theme.Space
import kotlinx.coroutines.delay

/**
 * 通栏轮播：每页一张 [HomeBannerSlide]（图 + 左下标题/副标题），点哪页执行哪页的 onClick。
 *
 * [autoScroll] 时每 4 秒翻一页（拖动中跳过），末页之后回到首页；底部居中圆点指示当前页。
 */
@Composable
fun BannerCarousel(
    banners: List<HomeBannerSlide>,
    autoScroll: Boolean = true,
    height: Dp = 180.dp,
    backgroundColor: Color = Color(0xFFEDF2FF),
) {
    // An empty list gives a pager with no pages, and both the timer and the dots stay off for it.
    val pagerState = rememberPagerState { banners.size }
    // Keyed on the slide count, so a new list restarts the timer; one slide never scrolls.
    LaunchedEffect(autoScroll, banners.size) {
        // Returning here ends the effect until autoScroll or the slide count changes.
        if (!autoScroll || banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(4000)
            // A tick that lands while the user is dragging is skipped, not postponed, so the next
            // try comes a full 4 seconds later.
            if (!pagerState.isScrollInProgress) {
                // The modulo wraps the last page to the first: with 3 slides, page 2 goes to (2 +
                // 1) % 3 = 0.
                pagerState.animateScrollToPage((pagerState.currentPage + 1) % banners.size)
            }
        }
    }
    Box(Modifier.fillMaxWidth().height(height).background(backgroundColor)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { i ->
            val slide = banners[i]
            // Each page captures its own slide, so a tap runs that slide's onClick, not the one at
            // currentPage.
            Box(Modifier.fillMaxSize().clickable { slide.onClick() }) {
                // Crop fills the box and trims the overflow, so images of any aspect ratio keep
                // the banner height.
                RemoteImage(slide.imageUrl, Modifier.fillMaxSize(), contentDescription = slide.title, contentScale = ContentScale.Crop)
                // Dark fade under the caption keeps white text readable on light artwork.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(88.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Overlay.ink70))),
                )
                Column(Modifier.align(Alignment.BottomStart).padding(start = Space.lg, end = Space.lg, bottom = 26.dp)) {
                    Text(slide.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank subtitle drops the second line entirely instead of leaving an empty
                    // row.
                    if (slide.subtitle.isNotBlank()) {
                        Text(slide.subtitle, color = Overlay.white70, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        if (banners.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = Space.sm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The current page's dot is wider, the others are small translucent circles.
                repeat(banners.size) { i ->
                    val active = pagerState.currentPage == i
                    // CircleShape rounds to half the shorter side, so the 14×6dp active dot
                    // becomes a pill and the 6×6dp ones stay round.
                    Box(
                        Modifier.padding(horizontal = 3.dp)
                            .size(width = if (active) 14.dp else 6.dp, height = 6.dp)
                            .clip(CircleShape)
                            .background(if (active) Color.White else Overlay.white70.copy(alpha = 0.5f)),
                    )
                }
            }
        }
    }
}
