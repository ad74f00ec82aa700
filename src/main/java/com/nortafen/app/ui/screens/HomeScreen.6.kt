package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.nortafen.app.ui.components.BannerCarousel
import com.nortafen.app.ui.components.BlockList
import com.nortafen.app.ui.components.HomeBannerSlide
import com.nortafen.app.ui.components.RowDivider
import com.nortafen.app.ui.components.SearchIconButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Space

/**
 * Header with a banner or gradient backdrop, overlaid by search, notifications and module tabs.
 */
@Composable
private fun ModuleHeaderHero(
    banners: List<HomeBannerSlide>,
    onSearch: () -> Unit,
    onNotificationsClick: () -> Unit,
    module: HomeModule,
    onModuleSelected: (HomeModule) -> Unit,
) {
    // Children of this Box are stacked in order, so the banner draws first, the fade over it, and
    // the controls on top. Reordering them would hide the controls.
    Box(Modifier.fillMaxWidth()) {
        if (banners.isNotEmpty()) {
            BannerCarousel(
                banners = banners,
                autoScroll = true,
                height = 240.dp,
                backgroundColor = Color(0xFFEDF2FF),
            )
        } else {
            // Without banners this keeps the same 240dp height, so the overlaid controls and tabs
            // sit in the same place either way.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .background(Grad.hero),
            )
        }
        // White fade over the top of the banner behind the controls
        Box(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xF5FFFFFF),
                            Color(0xD0FFFFFF),
                            Color(0x00FFFFFF),
                        ),
                    ),
                ),
        )
        // This Column overlays the top of the banner rather than sitting below it. The 200dp fade
        // stops 40dp short of the banner's bottom edge.
        Column(Modifier.fillMaxWidth().padding(top = Space.sm)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Space.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                SearchIconButton(onClick = onSearch, tint = Color.White.copy(alpha = 0.92f))
                Spacer(Modifier.width(Space.sm))
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.9f))
                        .clickable { onNotificationsClick() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Notifications,
                        contentDescription = "消息",
                        tint = Brand.blue,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The transparent background lets the banner show through behind the tabs.
            ModuleTabs(module, onModuleSelected, Color.Transparent)
        }
    }
}

@Composable
private fun OwnList(entries: List<OwnEntry>) {
    BlockList {
        entries.forEachIndexed { index, entry ->
            OwnRow(entry)
            // Dividers go only between rows, never after the last one. An empty list draws
            // nothing, and a single entry draws no divider.
            if (index != entries.lastIndex) RowDivider(start = 74.dp)
        }
    }
}
