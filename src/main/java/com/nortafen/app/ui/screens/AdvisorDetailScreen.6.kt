package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.AdvisorProduct
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Product, case and solution rows of the advisor detail list.
@Composable
private fun ProductRow(product: AdvisorProduct, onClick: () -> Unit) {
    // Clickable comes before padding, so the vertical padding is part of the tap area.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(
            product.cover,
            modifier = Modifier.size(width = 86.dp, height = 62.dp).clip(RoundedCornerShape(Radius.xs)),
            contentDescription = product.name,
            placeholder = "无图",
        )
        Spacer(Modifier.width(Space.sm))
        // Weight 1 gives the text column only the width left after the image, spacers and action
        // label, so a long name ellipsizes instead of pushing the label off the row.
        Column(Modifier.weight(1f)) {
            Text(
                product.name,
                color = Brand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer sits inside the check, so a blank intro leaves no stray gap under the
            // name.
            if (product.intro.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    product.intro,
                    color = Brand.ink3,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A blank price text drops both the price line and its spacer.
            if (product.priceText.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(product.priceText, color = Brand.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(Space.sm))
        // Plugin products get a different action label than ordinary products.
        Text(if (product.plugin) "打开应用 →" else "打开产品 →", color = Brand.blue, fontSize = 11.5.sp)
    }
}

@Composable
private fun CaseRow(hit: CaseHit, onClick: () -> Unit) {
    // Cases and solutions share one row layout and differ only in the action label.
    ContentRow(hit.cover, hit.name, hit.intro, "看案例 →", onClick)
}

@Composable
private fun SolutionRow(hit: SolutionHit, onClick: () -> Unit) {
    ContentRow(hit.cover, hit.name, hit.intro, "看方案 →", onClick)
}
