package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.components.HomeBannerSlide
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

// Horizontal strip of module tabs; the selected tab is bold with a blue underline.
@Composable
private fun ModuleTabs(
    current: HomeModule,
    onSelect: (HomeModule) -> Unit,
    band: Color? = null,
) {
    // Background comes before horizontalScroll, so the band fills the full width and stays put.
    // Padding comes after it, so the side inset scrolls with the tabs.
    Row(
        Modifier
            .fillMaxWidth()
            .background(band ?: MaterialTheme.colorScheme.surface)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.xl),
        verticalAlignment = Alignment.Top,
    ) {
        // One tab per HomeModule entry, in declaration order.
        HomeModule.entries.forEach { m ->
            val on = m == current
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.clickable { onSelect(m) },
            ) {
                Text(
                    m.label,
                    color = if (on) Brand.ink else Brand.ink2,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 15.sp,
                )
                Spacer(Modifier.height(6.dp))
                // The underline is always laid out and only turns transparent when unselected, so
                // every tab keeps the same height and labels don't jump when the selection
                // changes.
                Box(
                    Modifier
                        .width(18.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (on) Brand.blue else Color.Transparent),
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Adds a banner slide only when the artwork URL is not blank. */
private fun MutableList<HomeBannerSlide>.addArt(art: String, title: String, sub: String, onClick: () -> Unit) {
    // Blank artwork is skipped, so the list can end up empty.
    if (art.isNotBlank()) add(HomeBannerSlide(title, sub, art, onClick))
}

/** Adds a banner slide only when the cover URL is present and not blank. */
private fun MutableList<HomeBannerSlide>.addCover(title: String, sub: String, cover: String?, onClick: () -> Unit) {
    // isNullOrBlank smart-casts cover to a non-null String for the add.
    if (!cover.isNullOrBlank()) add(HomeBannerSlide(title, sub, cover, onClick))
}
