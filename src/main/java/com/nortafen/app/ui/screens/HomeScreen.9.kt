package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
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
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/**
 * Lists one solution as a tappable row: a 64dp cover or placeholder, the name and intro, then a
 * chevron.
 */
@Composable
private fun SolutionRow(hit: SolutionHit, onClick: () -> Unit) {
    // clickable comes before padding, so the padded edges are also part of the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = Space.lg, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧图标（用方案封面；缺失用品牌色占位 + 星形）
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(Radius.sm))
                .background(Brand.blueLight),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null or blank cover shows the centred star on the brand background instead of
            // loading an image.
            if (hit.cover.isNullOrBlank()) {
                Icon(
                    imageVector = Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(22.dp),
                    tint = Brand.blue,
                )
            } else {
                // The image fills the box, and the earlier clip rounds its corners.
                RemoteImage(url = hit.cover, modifier = Modifier.fillMaxSize())
            }
        }

        Spacer(Modifier.width(14.dp))
        // Weight gives the text all leftover width, so long names wrap or ellipsize while the
        // chevron stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = hit.name,
                color = Brand.ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank intro skips its spacer too, so no empty 5dp gap is left under the name.
            if (hit.intro.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = hit.intro,
                    color = Brand.ink3,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(Space.sm))
        // The chevron is decorative; the tap is handled by the whole row.
        Text(text = "›", color = Color(0xFFC6CCDA), fontSize = 18.sp)
    }
}
