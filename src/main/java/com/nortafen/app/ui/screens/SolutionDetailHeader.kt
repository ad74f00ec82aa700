/*
 * Renders the header card of a solution detail page as one lazy-list item. The card has a rounded
 * vertical gradient background. Its first row holds an optional category pill and banner line,
 * followed by the title, an optional intro and up to four tag chips. The class holds one
 * SolutionDetail, and normalize serves only to compare the banner with the title.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.SolutionDetail
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/** 方案解决方案详情页头部：分类标签 / 标题 / 介绍文字 */
internal class SolutionDetailHeader(private val detail: SolutionDetail) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Modifier order matters: the first padding leaves an outer margin, clip rounds the
        // gradient drawn after it, and the last padding insets the content inside the card.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Space.lg)
                .clip(RoundedCornerShape(Radius.lg))
                .background(Brush.verticalGradient(listOf(Color(0xFFEAF0FF), Color(0xFFF6F8FF), Color.White)))
                .padding(Space.lg),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null or blank category shows neither the pill nor its trailing spacer.
                if (!detail.category.isNullOrBlank()) {
                    PillTag(detail.category, Brand.blue, Brand.blueLight)
                    Spacer(Modifier.width(Space.sm))
                }
                // Trimming removes edge spaces from the displayed banner; inner spaces are kept.
                val banner = detail.bannerText.trim()
                // 横幅文字与标题（忽略空白）相同或互相包含时不重复显示
                val sameAsTitle = banner.isNotBlank() &&
                    (normalize(banner) == normalize(detail.name) ||
                        normalize(detail.name).contains(normalize(banner)) ||
                        normalize(banner).contains(normalize(detail.name)))
                // For example, with title "Smart Park" and banner "SmartPark Plan", the normalized
                // "SmartPark" is contained in "SmartParkPlan", so the banner is hidden.
                if (banner.isNotBlank() && !sameAsTitle) {
                    Text("◈ $banner", color = Brand.ink2, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(Space.sm))
            // The title is always shown and has no line limit, so long names wrap.
            Text(detail.name, color = Brand.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            if (detail.intro.isNotBlank()) {
                Spacer(Modifier.height(Space.sm))
                Text(detail.intro, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
            }
            if (detail.tags.isNotEmpty()) {
                Spacer(Modifier.height(Space.md))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Tags beyond the first four are dropped, because the single Row never wraps.
                    detail.tags.take(4).forEach { tag ->
                        Text(tag, fontSize = 11.sp, color = Brand.blue,
                            modifier = Modifier.clip(RoundedCornerShape(Radius.pill))
                                .background(Brand.blueLight).padding(horizontal = 9.dp, vertical = 4.dp))
                    }
                }
            }
        }
    }

    /**
     * Every whitespace character is removed, including inner ones, so "A B" and "AB" compare
     * equal.
     */
    private fun normalize(s: String): String = s.filterNot { it.isWhitespace() }
}
