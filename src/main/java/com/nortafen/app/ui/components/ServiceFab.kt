/*
 * Draws a fixed-size pill button floating over its parent that runs onClick on tap and can be
 * dragged after a long press. Its top-left position lives in two saveable pixel values, savedX and
 * savedY. A launched effect seeds them to the bottom-right limit, or clamps them when the limits
 * change. The drag handler moves them inside the limits and snaps X to a side on release. The
 * offset modifier reads them at layout, so moving the button needs no recomposition of its
 * content.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Grad
import kotlin.math.roundToInt

/**
 * 「服务」按钮常态：
 *   · 固定形状 96dp × 48dp（胶囊态），永远不变；
 *   · 默认吸附屏幕右下角（margin 14dp）；
 *   · 渐变背景 + SmartToy 图标 + "服务" 白字；
 *   · 单击触发 onClick；
 *   · 长按拖动改位置，松手自动吸附到最近屏幕侧边，并夹紧到不越过屏幕边缘
 *     —— 全程无任何形状变化。
 */

private val FAB_WIDTH = 96.dp
private val FAB_HEIGHT = 48.dp
private val FAB_MARGIN = 14.dp

/** 漂浮的"服务"按钮，铺满父布局并在其中按偏移定位 */
@Composable
fun ServiceFabOverlay(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // BoxWithConstraints supplies maxWidth and maxHeight in dp, which the position limits below
    // are derived from.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current

        // 屏幕到按钮左上角的理论可移动范围（像素）
        val maxXPx = with(density) { (maxWidth - FAB_WIDTH - FAB_MARGIN).toPx() }
            .coerceAtLeast(0f)
        // The margin is subtracted only on the right and bottom, so the button can reach 0 on the
        // left and top. The floor of 0 keeps the range valid when the parent is smaller than
        // button plus margin.
        val maxYPx = with(density) { (maxHeight - FAB_HEIGHT - FAB_MARGIN).toPx() }
            .coerceAtLeast(0f)

        // 默认位置（首次进入）：贴右下角 = (maxXPx, maxYPx)；已拖过 → 沿用保存值
        // rememberSaveable 让旋屏 / 进程被杀后位置保留
        var savedX by rememberSaveable { mutableStateOf(-1f) }
        // -1 marks "never placed". Any negative value triggers placement at the bottom-right
        // corner.
        var savedY by rememberSaveable { mutableStateOf(-1f) }

        // Keyed on both limits, so it reruns after a size change such as rotation. Until it first
        // runs, the sentinel -1 is still stored.
        LaunchedEffect(maxXPx, maxYPx) {
            if (savedX < 0f || savedY < 0f) {
                savedX = maxXPx
                savedY = maxYPx
            } else {
                // 屏幕尺寸变了（旋屏），把位置夹紧到新范围内
                savedX = savedX.coerceIn(0f, maxXPx)
                savedY = savedY.coerceIn(0f, maxYPx)
            }
        }

        Box(
            modifier = Modifier
                .offset {
                    // The floor of 0 hides the -1 sentinel, showing the button at the top-left for
                    // any frame before the effect places it.
                    IntOffset(
                        x = savedX.coerceAtLeast(0f).roundToInt(),
                        y = savedY.coerceAtLeast(0f).roundToInt()
                    )
                }
                .size(width = FAB_WIDTH, height = FAB_HEIGHT)
                .shadow(12.dp, RoundedCornerShape(24.dp))
                .clip(RoundedCornerShape(24.dp))
                .background(Grad.cta)
                // 长按开始拖动；松手自动吸附到最近侧边
                .pointerInput(maxXPx, maxYPx) {
                    // Keyed on the limits so the detector restarts with lambdas that capture the
                    // new bounds. Only onDragEnd snaps, and only horizontally; Y stays where it
                    // was dropped. Example at density 1 and width 400dp: maxXPx = 290 and
                    // screenMid = (290 + 96) / 2 = 193. A drop at savedX = 100 gives a centre of
                    // 148, which is below 193, so savedX becomes 0.
                    detectDragGesturesAfterLongPress(
                        onDrag = { change, drag ->
                            change.consume()
                            savedX = (savedX + drag.x).coerceIn(0f, maxXPx)
                            savedY = (savedY + drag.y).coerceIn(0f, maxYPx)
                        },
                        onDragEnd = {
                            // 拖完后吸附到最近的左 / 右边缘，符合「快捷入口」直觉
                            val cx = savedX + FAB_WIDTH.toPx() / 2
                            val screenMid = (maxXPx + FAB_WIDTH.toPx()) / 2
                            savedX = if (cx < screenMid) 0f else maxXPx
                        },
                        onDragCancel = { /* keep current position */ }
                    )
                }
                .clickable(onClick = onClick)
                .semantics { contentDescription = "服务 · AI 智能导购" },
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The description is null because the Box semantics already labels the whole
                // button.
                Icon(
                    Icons.Filled.SmartToy,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
                Spacer(Modifier.width(7.dp))
                // The label text is fixed and drawn in white over the gradient background.
                Text(
                    "服务",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
