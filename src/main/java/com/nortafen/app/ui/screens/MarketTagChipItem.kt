package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "All tags" chip; selected when no tag filter is set. */
class MarketTagChipItem(
    private val tagDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // A blank tag means no tag filter, so clicking stores an empty string and this chip shows
        // selected.
        Chip(
            text = "全部标签",
            selected = tagDelegate.value.isBlank(),
            primary = true,
            onClick = { tagDelegate.value = "" },
        )
    }
}
