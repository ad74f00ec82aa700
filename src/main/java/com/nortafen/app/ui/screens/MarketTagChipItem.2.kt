package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nortafen.app.data.MarketCategories

// Tag 筛选行的一枚 chip：再次点击已选中的 tag 即取消筛选。
internal class MarketTagChipItem(
    private val dim: MarketCategories.TagDim,
    private val tagState: MutableState<String>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        i: Int,
    ) {
        // i must be below dim.values.size.
        val v = dim.values[i]
        val on = tagState.value == v
        // An empty tagState means no tag filter, so clicking the active tag again clears it.
        Chip(
            v,
            on,
            true,
            { tagState.value = if (tagState.value == v) "" else v },
        )
    }
}
