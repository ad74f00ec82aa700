/*
 * Builds Compose list rows for products. BlockList is a white card with all four corners rounded,
 * and the caller places the rows and dividers inside it. ServiceRow lays out a product's cover,
 * its text and an arrow, and passes every tap to onClick; it draws no background of its own.
 * ServiceListItem wraps one ServiceRow and adds the white background, its position-dependent
 * corners and a trailing divider. Stacked items only read as one card if the caller passes the
 * right isFirst and isLast for each position.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Product
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/**
 * 列表容器：把一组条目包成「白底·圆角」卡片，条目之间用 [RowDivider] 分隔。
 *
 * 本容器不带左右内边距，内容贴卡边。
 *
 * 内容是 [ColumnScope]：可直接放 [ServiceListItem] 等。
 *
 * @param content 列表内容（一般由若干条目 + [RowDivider] 组成）。
 */
@Composable
fun BlockList(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background, so the white fill is cut to the rounded shape. In the reverse
    // order the corners would stay square.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.lg))
            .background(Color.White)
    ) { content() }
}

/** 列表条目间的细分割线：左侧缩进 [indent]，右侧留 [Space.lg]。 */
@Composable
fun RowDivider(indent: Dp) {
    // Padding is applied before fillMaxWidth, so the 1dp line spans only the width left after the
    // indent and the end inset.
    Box(
        Modifier
            .padding(start = indent, end = Space.lg)
            .fillMaxWidth()
            .height(1.dp)
            .background(DividerColor)
    )
}

/**
 * 服务（套餐）型列表的**公共行内容**：封面 + 主信息(标题/介绍/价格·周期) + 箭头。
 *
 * 本组件只管内容，**不加背景/圆角/内边距**，由容器决定怎么包（如 [ServiceListItem]
 * 套一个圆角白底做独立列表项）。主交互是「进详情」（[onClick]）。
 */
@Composable
fun ServiceRow(
    product: Product,
    onClick: () -> Unit,
    /** 是否在价格行显示该套餐所属分类。 */
    showCategory: Boolean = true
) {
    // clickable sits before padding, so the tap target and ripple cover the whole padded row, not
    // just the inner content.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = Space.lg, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cover is a fixed 64dp square with small rounded corners. It uses the product name as
        // its accessibility description.
        RemoteImage(
            product.cover,
            contentDescription = product.name,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(Radius.sm))
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left between the cover and the arrow.
        // Long titles therefore ellipsize instead of pushing the arrow out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                product.name, color = Brand.ink, fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // A blank intro skips both its text and its 5dp spacer, so the price line moves up
            // under the title. A whitespace-only intro counts as blank.
            if (product.intro.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    product.intro, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    product.priceText, color = Brand.red, fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // cycleDays is a nullable string, and null, empty or whitespace-only values hide
                // the cycle label. For example, "30" renders as "约 30 天".
                if (!product.cycleDays.isNullOrBlank()) {
                    Spacer(Modifier.width(Space.sm))
                    Text(
                        "约 ${product.cycleDays} 天", color = Brand.ink3,
                        fontSize = 11.sp
                    )
                }
                // The category chip shows only when the caller allows it and the name is not
                // blank. It is drawn as a small rounded tag with a light background.
                if (showCategory && product.categoryName.isNotBlank()) {
                    Spacer(Modifier.width(Space.sm))
                    Text(
                        product.categoryName, color = Brand.ink3, fontSize = 10.5.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFF2F4F9))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    )
                }
            }
        }
        Spacer(Modifier.width(Space.sm))
        // The arrow is only a visual hint with no click handler of its own; taps on it reach the
        // row's onClick.
        Text("›", color = ArrowColor, fontSize = 18.sp)
    }
}

/**
 * 服务（套餐）型**独立列表项**：[ServiceRow] 套一个圆角白底作行容器（容器按 [isFirst]/[isLast]
 * 只圆角首尾行、行间细分割线）——即「服务/套餐列表」模式一项。
 *
 * @param isFirst 是否首行——给顶圆角。
 * @param isLast 是否末行——给底圆角。
 * @param showCategory 是否显示分类标签。
 */
@Composable
fun ServiceListItem(
    product: Product,
    onClick: () -> Unit,
    isFirst: Boolean,
    isLast: Boolean,
    showCategory: Boolean = true
) {
    // The outer padding comes before clip and background, so the white card is inset by Space.lg
    // on both sides. If isFirst and isLast are both true, the single item gets all four corners
    // rounded.
    Column(
        Modifier
            .padding(horizontal = Space.lg)
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = if (isFirst) Radius.lg else 0.dp,
                    topEnd = if (isFirst) Radius.lg else 0.dp,
                    bottomStart = if (isLast) Radius.lg else 0.dp,
                    bottomEnd = if (isLast) Radius.lg else 0.dp
                )
            )
            .background(Color.White)
    ) {
        ServiceRow(product, onClick, showCategory)
        // The last item gets no divider, so nothing is drawn under the rounded bottom edge.
        if (!isLast) RowDivider(indent = 78.dp) // 78 = 封面 64 + 间距 14
    }
}

// ── 列表行的语义色 ────────────────────────────────────────────
// 分割线是列表项之间的结构色（#F1F3F8），箭头是行尾次要操作提示（#C6CCDA）。

/** 列表行分割线色：极细、淡，仅分隔同组条目。 */
private val DividerColor = Color(0xFFF1F3F8)

/** 服务行右侧箭头色：次要、柔和的导航提示。 */
private val ArrowColor = Color(0xFFC6CCDA)
