/*
 * Renders two clickable cards, each wrapped in CyCard, which receives the caller's modifier and
 * onClick. ServiceCard places a product cover beside a text column holding the name, an optional
 * intro, and a bottom row with the price on one side and the cycle days and category pill on the
 * other. CategoryCard stacks a tinted badge, the name and an optional description. Colours,
 * spacing and type styles come from theme tokens.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Product
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

/** 横版服务卡：左封面 + 右标题/简介 + 价格/周期/分类。 */
@Composable
fun ServiceCard(product: Product, onClick: () -> Unit, modifier: Modifier = Modifier, showCategory: Boolean = true) {
    // CategoryStyle.ofName can return null, as the safe calls show, so the pill falls back to
    // Brand.blue and Brand.blueLight. The lookup still runs when showCategory is false.
    val s = CategoryStyle.ofName(product.categoryName)
    CyCard(modifier = modifier.fillMaxWidth(), onClick = onClick) {
        Row(modifier = Modifier.padding(Space.md), verticalAlignment = Alignment.Top) {
            RemoteImage(product.cover, Modifier.size(96.dp).clip(RoundedCornerShape(Radius.sm)), contentDescription = product.name)
            Spacer(Modifier.width(Space.md))
            // weight(1f) gives the column whatever width remains after the 96dp cover and the
            // spacer, so long titles ellipsize instead of squeezing the image.
            Column(Modifier.weight(1f)) {
                Text(product.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = Type.cardTitle, color = Brand.ink)
                // A blank intro drops both its spacer and its text, so no empty gap is left above
                // the price row.
                if (product.intro.isNotBlank()) { Spacer(Modifier.height(Space.xs)); Text(product.intro, maxLines = 2, overflow = TextOverflow.Ellipsis, style = Type.cardDesc, color = Brand.ink2) }
                Spacer(Modifier.height(Space.sm))
                // SpaceBetween pins the price to the left and the cycle/category group to the
                // right; Alignment.Bottom lines up their bottoms despite the different text
                // styles.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                    Text(product.priceText, style = Type.price, color = Brand.red)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A cycleDays of "7" shows "约 7 天"; null or blank hides the label
                        // entirely.
                        if (!product.cycleDays.isNullOrBlank()) {
                            Text("约 ${product.cycleDays} 天", style = Type.chip, color = Brand.ink3)
                            // Uses the same condition as the pill below, so the gap appears only
                            // when a pill actually follows.
                            if (showCategory && product.categoryName.isNotBlank()) Spacer(Modifier.width(Space.sm))
                        }
                        if (showCategory && product.categoryName.isNotBlank()) {
                            PillTag(product.categoryName, s?.accent ?: Brand.blue, s?.tint ?: Brand.blueLight)
                        }
                    }
                }
            }
        }
    }
}

/** 分类卡：名称前两字的蓝字头像 + 名称 + 简介。 */
@Composable
fun CategoryCard(name: String, desc: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    CyCard(modifier = modifier, onClick = onClick) {
        Column(modifier = Modifier.padding(Space.md)) {
            // The badge shows name.take(2), so "旅行攻略" shows "旅行", a one-character name shows that
            // character, and an empty name leaves the badge blank.
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(Radius.xs)).background(Brand.blue.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center
            ) { Text(name.take(2), color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(Space.sm))
            Text(name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank desc omits both the 3dp spacer and the text.
            if (desc.isNotBlank()) { Spacer(Modifier.height(3.dp)); Text(desc, style = Type.cardDesc, color = Brand.ink3, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
    }
}
