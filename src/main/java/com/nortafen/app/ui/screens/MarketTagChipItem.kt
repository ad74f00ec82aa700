/*
 * Holds the chips of the tag filter row, which share one string state where blank means no filter.
 * The all-tags chip clears it, and a per-value chip selects its value or clears it if already
 * selected.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nortafen.app.data.MarketCategories

/** "All tags" chip; selected when no tag filter is set. */
class MarketTagChipItem(
    private val tagDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // Any blank tag selects this chip, so a whitespace-only value also reads as no filter.
        Chip(
            label = "全部标签",
            selected = tagDelegate.value.isBlank(),
            compact = true,
            onClick = { tagDelegate.value = "" },
        )
    }
}

// Tag 筛选行的一枚 chip：再次点击已选中的 tag 即取消筛选。
@Composable
internal fun MarketTagChipItem(
    dim: MarketCategories.TagDim,
    tagState: MutableState<String>,
    item: LazyItemScope,
    i: Int,
) {
    // i must be a valid index into dim.values.
    val v = dim.values[i]
    val on = tagState.value == v
    Chip(
        v,
        on,
        true,
        { tagState.value = if (tagState.value == v) "" else v },
    )
}
