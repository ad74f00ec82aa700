/*
 * Renders the sub-category chip at index i, highlighted when its id equals the selected id.
 * Clicking it switches between picking that id and clearing the pick to null.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.theme.CategoryStyle

// 每一枚子类 chip：再次点击已选中的一项则取消选择。
internal class SubCatChipItem(
    private val subs: List<MarketCategories.Cat>,
    private val selected: Long?,
    private val style: CategoryStyle.Style,
    private val onPick: (Long?) -> Unit,
) {
    @Composable
    operator fun invoke(samePlace: LazyItemScope, i: Int) {
        // i must be a valid index into subs, or this lookup throws.
        val c = subs[i]
        SubCatChip(
            text = c.name,
            selected = selected != null && selected == c.id,
            accent = style.accent,
            onClick = { onPick(if (selected != null && selected == c.id) null else c.id) },
        )
    }
}
