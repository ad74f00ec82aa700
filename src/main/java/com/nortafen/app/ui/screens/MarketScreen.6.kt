package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.components.CategoryArt
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Banner for the selected category, with a chip that opens the full category list.
@Composable
private fun CatHeroBanner(categoryId: Long, onClick: () -> Unit) {
    val s = CategoryStyle.of(categoryId)
    Box(Modifier.padding(horizontal = Space.lg).padding(top = Space.sm)) {
        // Clip precedes background so the gradient follows the rounded corners, and padding comes
        // last to inset content inside the gradient.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.lg))
                .background(Brush.horizontalGradient(listOf(s.tint, Color(0xFFF7F9FF))))
                .padding(Space.lg)
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CategoryArt(s.icon, size = 56.dp)
                    Spacer(Modifier.width(Space.md))
                    // Weight takes only the width left after the art and the chip, so a long
                    // category name ellipsizes on one line instead of pushing the chip off the
                    // row.
                    Column(Modifier.weight(1f)) {
                        Text(MarketCategories.nameOf(categoryId), color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(3.dp))
                        Text(s.short, color = Brand.ink2, fontSize = 12.5.sp)
                    }
                    // Modifier order matters here: clip comes before background so the fill is
                    // pill-shaped, and clickable comes before padding so the whole padded pill is
                    // the touch target, with its ripple clipped to the pill.
                    Text("全部类目 ›", modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).background(Color.White.copy(alpha = 0.85f)).clickable { onClick() }.padding(horizontal = 10.dp, vertical = 5.dp), color = Brand.blue, fontSize = 12.5.sp)
                }
                Spacer(Modifier.height(Space.md))
                Text("带「在线下单」的服务支持自助下单，其余可联系顾问报价。", color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 16.sp)
            }
        }
    }
}
