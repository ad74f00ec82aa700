/*
 * Renders the row at a given index of the current rows as a ServiceListItem, with a click that
 * opens it by id and flags marking the first and last row.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.Product
import com.nortafen.app.ui.components.ServiceListItem

/** One service row of the market list. */
class MarketServiceItemContent(
    private val onOpenService: (Long) -> Unit,
    private val rowsDelegate: MutableState<List<Product>>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope, idx: Int,
    ) {
        // idx must lie within the current list, or indexing throws.
        val p = rowsDelegate.value[idx]
        ServiceListItem(
            p,
            { onOpenService(p.id) },
            idx == 0,
            idx == rowsDelegate.value.lastIndex,
        )
    }
}
