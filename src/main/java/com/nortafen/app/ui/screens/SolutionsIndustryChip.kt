/*
 * Draws one pill-shaped industry filter chip. All chips share the same industry state: tapping a
 * chip writes its value there, and every chip whose value matches is highlighted on recomposition.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius

/** 行业筛选的单个标签（点击设为选中）。 */
@Composable
internal fun SolutionsIndustryChip(
    industryVal: String,
    industry: MutableState<String>,
) {
    // Selection is exact string equality: with industry set to "A", only chips whose industryVal
    // is "A" appear selected.
    val on = industry.value == industryVal
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.pill))
            .background(if (on) Brand.blue else Color.White)
            .clickable {
                // Tapping an already-selected chip writes the same value again, so a chip can't be
                // deselected this way.
                industry.value = industryVal
            }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(
            text = industryVal,
            color = if (on) Color.White else Brand.ink2,
            fontSize = 12.5.sp,
        )
    }
}
