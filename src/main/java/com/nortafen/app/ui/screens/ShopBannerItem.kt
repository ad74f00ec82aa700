/*
 * Renders a rounded, light-blue banner as a lazy list item. Its text says that trademark, patent,
 * qualification, tax, design and marketing services are in a separate service market and not mixed
 * into product pages. A button below the text calls the supplied callback. The item holds no state
 * and leaves navigation to the caller.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/**
 * The only dependency is the click action, so the host decides what opening the market does.
 */
internal class ShopBannerItem(
    private val onOpenMarket: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Modifier order matters here. The first padding acts as an outer margin outside the clip
        // and background, and the last padding insets the content within the blue area.
        Column(
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(horizontal = Space.lg, vertical = Space.xl)
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.lg))
                .background(Brand.blueLight)
                .padding(Space.lg),
        ) {
            Text("商标、专利、资质、财税、设计、营销这些第三方服务在「企服市场」里，产品页不混排。", color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(Space.md))
            // Clip comes before clickable, so the ripple stays inside the 10.dp corners. Padding
            // comes after clickable, so the padded area is part of the touch target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brand.blue)
                    .clickable(onClick = onOpenMarket)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            ) {
                Text("去企服市场", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
