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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// -- 「我的」里单条功能行：蓝底图标 + 名称 + 可选标签 + 说明 + 右侧箭头，整行可点 -------------
@Composable
private fun OwnRow(entry: OwnEntry) {
    // Clickable comes before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { entry.onClick() }
            .padding(horizontal = Space.lg, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(Radius.sm))
                .background(Brand.blueLight),
            contentAlignment = Alignment.Center
        ) {
            Icon(entry.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Brand.blue)
        }
        Spacer(Modifier.width(14.dp))
        // The weight pushes the arrow to the far end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Top) {
                // The weight makes the name give way first, so a long name wraps or ellipsizes and
                // the tag is not pushed off the row.
                Text(entry.name, color = Brand.ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A blank tag drops its spacer too, leaving no stray gap.
                if (entry.tag.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    // The top padding, plus the Top-aligned row, keeps the tag level with the
                    // first line of the name. Outer padding, then clip, then background, then
                    // inner padding, so the grey chip covers only the inner 5×1 dp padding.
                    Text(entry.tag, color = Brand.ink3, fontSize = 10.5.sp,
                        modifier = Modifier.padding(top = 3.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFF2F4F9))
                            .padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
            // A blank description also skips the 5 dp spacer.
            if (entry.desc.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(entry.desc, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(Space.sm))
        Text("›", color = Color(0xFFC6CCDA), fontSize = 18.sp)
    }
}
