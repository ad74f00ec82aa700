/*
 * Supplies the building blocks of detail pages: a white rounded card, a titled section wrapping
 * that card, a label/value row, a status badge and a tinted notice card. CyCard adds no padding
 * itself. DetailSection applies the inner padding (Space.lg) and the gap below each section
 * (Space.md), so a section's content already sits inset.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

/**
 * 白底圆角卡片。给了 [onClick] 整卡可点。
 *
 * 不带内边距，内容自己留（与 [BlockList] 一致）。
 */
@Composable
fun CyCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before clickable so the ripple follows the rounded corners; the caller's
    // modifier comes first, so its padding stays outside the white fill.
    Column(
        modifier
            .clip(RoundedCornerShape(Radius.lg))
            .background(Color.White)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        content = content,
    )
}

/**
 * 详情页分区：可选标题行（标题 + 右侧灰字 [trailing]）+ 白卡内容。
 *
 * 没有 [title] 时只有白卡。
 */
@Composable
fun DetailSection(
    title: String? = null,
    trailing: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = Space.md)) {
        // Without a title the section is just the padded card, and the trailing text also needs a
        // title to appear.
        if (title != null) {
            Row(
                Modifier.fillMaxWidth().padding(start = Space.xs, end = Space.xs, bottom = Space.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(title, style = Type.section.copy(fontSize = 15.sp), color = Brand.ink)
                // A null, empty or whitespace-only trailing string shows nothing on the right.
                if (!trailing.isNullOrBlank()) Text(trailing, style = Type.cap, color = Brand.ink3)
            }
        }
        CyCard(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(Space.lg), content = content)
        }
    }
}

/** 详情键值行：左灰标签，右深色值（值可多行、右对齐）。 */
@Composable
fun DetailRow(label: String, value: String) {
    // Top alignment keeps the label on the first line when the value wraps to several lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        // A fixed 88dp label column lines up the values across consecutive rows; a long label
        // wraps inside that width.
        Text(label, color = Brand.ink3, fontSize = 13.sp, modifier = Modifier.width(88.dp))
        Spacer(Modifier.width(Space.sm))
        // weight(1f) gives the value all the width left after the label and spacer, so a long
        // value wraps instead of overflowing.
        Text(
            value, color = Brand.ink, fontSize = 13.sp, lineHeight = 19.sp,
            textAlign = TextAlign.End, modifier = Modifier.weight(1f),
        )
    }
}

/** 状态徽标：[color] 字 + 同色 12% 浅底的小圆角胶囊。 */
@Composable
fun StatusBadge(text: String, color: Color) {
    PillTag(text, color, color.copy(alpha = 0.12f))
}

/** 提示卡：左侧 [accent] 色条 + 标题 + 正文，底色取 [accent] 的淡色。 */
@Composable
fun NoticeCard(title: String, text: String, accent: Color) {
    // Bottom padding comes before clip and background, so the Space.md gap sits outside the tinted
    // area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = Space.md)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(Radius.md))
            .background(accent.copy(alpha = 0.08f)),
    ) {
        // The IntrinsicSize.Min height lets this bar's fillMaxHeight stretch to exactly the text
        // column's height; without it the bar would have no bounded height to fill.
        Box(Modifier.width(4.dp).fillMaxHeight().background(accent))
        Column(Modifier.padding(horizontal = Space.md, vertical = Space.md)) {
            Text(title, color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A blank body drops both the spacer and the text, leaving a title-only card.
            if (text.isNotBlank()) {
                Spacer(Modifier.height(Space.xs))
                Text(text, color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
            }
        }
    }
}
