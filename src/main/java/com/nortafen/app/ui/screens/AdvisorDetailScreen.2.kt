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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Advisor
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

// Hero card of the advisor detail screen,
// with the avatar, name, tags, metrics and the two action buttons.
@Composable
private fun AdvisorHero(advisor: Advisor, onConsult: () -> Unit, onBack: () -> Unit) {
    // Clipping before background keeps the gradient inside the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.lg))
            .background(Grad.hero)
    ) {
        Column(Modifier.padding(horizontal = Space.xl, vertical = Space.xl)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a 66.dp circle around a 62.dp avatar, a 2.dp translucent ring shows on
                // every side.
                Box(
                    Modifier.size(66.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.20f)),
                    contentAlignment = Alignment.Center
                ) { Avatar(advisor, 62.dp, 24.sp) }
                Spacer(Modifier.width(Space.md))
                // weight(1f) gives the text column only the width left after the avatar, so a long
                // name or company ellipsizes instead of overflowing.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        advisor.name, color = Color.White,
                        style = Type.heroTitle.copy(fontSize = 20.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // A blank field skips its spacer as well as its text, so no empty gap is left.
                    if (advisor.zhiwei.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(advisor.zhiwei, color = Color.White.copy(alpha = 0.92f), fontSize = 12.5.sp)
                    }
                    if (advisor.gongsi.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            advisor.gongsi, color = Color.White.copy(alpha = 0.76f), fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            Spacer(Modifier.height(Space.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The recommend tag uses 0.20 alpha, which makes it stand out from the 0.14 expert
                // and industry tags.
                if (advisor.recommend) PillTag("推荐顾问", Color.White, Color.White.copy(alpha = 0.20f))
                if (advisor.expert.isNotBlank()) PillTag(advisor.expert, Color.White, Color.White.copy(alpha = 0.14f))
                if (advisor.hangye.isNotBlank()) PillTag(advisor.hangye, Color.White, Color.White.copy(alpha = 0.14f))
            }
            Spacer(Modifier.height(Space.lg))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // A null metric shows "—" instead of a number. Each metric takes weight(1f), so
                // the three split the row into equal thirds.
                HeroMetric(advisor.score?.toString() ?: "—", "松鼠分", Modifier.weight(1f))
                // The good rating is shown as a percent, e.g. 95 becomes "95%".
                HeroMetric(advisor.good?.let { "$it%" } ?: "—", "好评率", Modifier.weight(1f))
                HeroMetric(advisor.deals?.toString() ?: "—", "历史成交", Modifier.weight(1f))
            }
            Spacer(Modifier.height(Space.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                // Clip comes before background and clickable so the white fill and the press
                // ripple both follow the pill shape. Padding comes after clickable, so the whole
                // 11.dp-padded area responds to taps.
                Box(
                    Modifier
                        .weight(1f).clip(RoundedCornerShape(Radius.pill))
                        .background(Color.White).clickable { onConsult() }.padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center
                ) { Text("找 TA 咨询", color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                Box(
                    Modifier
                        .weight(1f).clip(RoundedCornerShape(Radius.pill))
                        .background(Color.White.copy(alpha = 0.16f)).clickable { onBack() }.padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center
                ) { Text("← 返回顾问列表", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            }
        }
    }
}
