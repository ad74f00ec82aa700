/*
 * Renders a single-line pill chip for picking a certificate category. The whole chip is clickable,
 * and its colours and weight depend only on the selected flag, so the caller owns the selection
 * state and flips it in onClick.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius

/** 资质分类筛选胶囊：选中品牌蓝底白字，未选中白底灰字。 */
@Composable
internal fun CertChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.pill))
            .background(if (selected) Brand.blue else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // maxLines = 1 keeps a long category name from wrapping inside the pill. The selected chip
        // also changes to medium weight, not just to white text.
        Text(text, color = if (selected) Color.White else Brand.ink2, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal, maxLines = 1)
    }
}
