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
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Header row above the full service list, with a pill that switches to browsing by category.
@Composable
private fun AllServicesHeader(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight takes all spare width, which pushes the pill to the far end even though the
        // arrangement is Start.
        Text("全部服务", color = Brand.ink, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
        // Modifier order matters here. The clip comes before the background so the light fill
        // takes the pill shape. The clickable comes before the padding, so taps anywhere in the
        // padded pill register and the ripple stays inside the clip.
        Text("‹ 按类目找", color = Brand.blue, fontSize = 12.5.sp, modifier = Modifier
            .clip(RoundedCornerShape(Radius.pill)).background(Brand.blueLight).clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp))
    }
}

// Gradient banner at the top of the market page.
@Composable
private fun MarketHero() {
    // The outer padding keeps the banner away from the screen edges.
    Box(Modifier.padding(horizontal = Space.lg).padding(top = Space.sm)) {
        // The clip comes before the gradient so its corners are rounded, and the padding comes
        // last so it insets the text inside the banner.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.lg)).background(Grad.hero).padding(Space.lg)) {
            Text("企业服务市场", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(4.dp))
            Text("9 大类企业服务，明码标价 · 在线下单 · 进度可查", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
    }
}
