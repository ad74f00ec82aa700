/*
 * Renders the "all" chip of a lazy sub-category row. It is selected while no sub-category id is
 * picked, and clicking it always reports null to clear the pick.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.nortafen.app.ui.theme.CategoryStyle

// “全部”那一枚 chip：点击清除子类选择。
internal class SubCatChipAllItem(
    private val selected: Long?,
    private val style: CategoryStyle.Style,
    private val onPick: (Long?) -> Unit,
) {
    @Composable
    operator fun invoke(samePlace: LazyItemScope) {
        // Clicking it while it is already selected still sends null, so the cleared state stays
        // the same.
        SubCatChip(
            text = "全部",
            selected = selected == null,
            accent = style.accent,
            onClick = { onPick(null) },
        )
    }
}
