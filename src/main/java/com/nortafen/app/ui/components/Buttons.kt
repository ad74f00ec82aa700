/*
 * Provides the app's shared tappable controls: two 44dp text buttons, a search icon button and a
 * removable filter chip. PrimaryButton and GhostButton differ only in the surface modifier, text
 * colour and font weight they pass to the private CyButton. CyButton owns the height, rounding,
 * dimming, click gating and loading spinner, so a change there changes both buttons.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

/**
 * 主按钮：渐变底白字，44dp 高。[loading] 时显示转圈并不响应点击；[enabled] 为 false 时半透明不可点。
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = CyButton(text, onClick, modifier, enabled, loading, Modifier.background(Grad.cta), Color.White, FontWeight.SemiBold)

/** 次按钮：白底品牌色描边、品牌色字，44dp 高；参数同 [PrimaryButton]。 */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = CyButton(
    text, onClick, modifier, enabled, loading,
    Modifier.background(Color.White).border(BorderStroke(1.dp, Brand.blue), RoundedCornerShape(Radius.md)),
    Brand.blue, FontWeight.Medium,
)

// The body both buttons share: [surface] paints the fill, [color] the text and the spinner.
@Composable
private fun CyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    surface: Modifier,
    color: Color,
    weight: FontWeight,
) {
    // Clicks need both flags, but only enabled affects the dimming. For example, enabled = true
    // with loading = true gives alpha 1, a spinner and no click; enabled = false with loading =
    // false gives alpha 0.45 and no click.
    val active = enabled && !loading
    // Clip comes before the surface and clickable, so both the fill and the ripple are rounded.
    // The alpha dims the whole button, text included, when it is disabled.
    Box(
        modifier
            .height(44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(Radius.md))
            .then(surface)
            .clickable(enabled = active) { onClick() }
            .padding(horizontal = Space.lg),
        contentAlignment = Alignment.Center,
    ) {
        // The Row sits in a Box with centred content, so the spinner and the text stay centred as
        // one group.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While loading, the spinner is added in front of the label rather than replacing it,
            // so the button grows by 16dp plus Space.sm.
            if (loading) {
                CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
                Spacer(Modifier.width(Space.sm))
            }
            // The label is one line with no overflow setting, so text too long for the width is
            // cut off rather than wrapped or ellipsized.
            Text(text, color = color, fontSize = 15.sp, fontWeight = weight, maxLines = 1)
        }
    }
}

/** 放大镜图标按钮（顶栏 / 头图上的搜索入口）。 */
@Composable
fun SearchIconButton(onClick: () -> Unit, tint: Color = Brand.ink) {
    // IconButton supplies the touch target and ripple around the 22dp glyph; the content
    // description is the spoken label for accessibility.
    IconButton(onClick = onClick) {
        Icon(Icons.Filled.Search, contentDescription = "搜索", tint = tint, modifier = Modifier.size(22.dp))
    }
}

/** 生效中的筛选条件：品牌浅底胶囊 + 文字 + 清除叉。 */
@Composable
fun ActiveFilterChip(text: String, onClear: () -> Unit) {
    // Start padding is Space.md but end padding only Space.xs, which pulls the round close target
    // toward the chip's right edge.
    Row(
        Modifier
            .clip(RoundedCornerShape(Radius.pill))
            .background(Brand.blueLight)
            .padding(start = Space.md, end = Space.xs, top = Space.xs, bottom = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line only, so the chip keeps a single height however long the filter text is.
        Text(text, style = Type.chip, color = Brand.blue, maxLines = 1)
        Spacer(Modifier.width(Space.xs))
        // The clear target is the round icon only, so a tap on the text does not drop the filter.
        Box(
            Modifier.size(20.dp).clip(CircleShape).clickable { onClear() },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Close, contentDescription = "清除", tint = Brand.blue, modifier = Modifier.size(14.dp)) }
    }
}
