/*
 * Draws one service row from a shared product list and reports clicks by product id.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Product
import com.nortafen.app.ui.components.ServiceListItem

internal class LandingServiceItem(
    private val onOpenService: (Long) -> Unit,
    private val services: MutableState<List<Product>>
) {
    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
    // An index beyond the current list size throws IndexOutOfBoundsException.
    val item = services.value[index]
        ServiceListItem(
            product = item,
            onClick = { onOpenService(item.id) },
            isFirst = index == 0,
            isLast = index == services.value.lastIndex,
        )
    }
}
