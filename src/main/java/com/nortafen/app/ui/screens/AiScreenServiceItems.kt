/*
 * Renders the product at index i of the shared list as a service row that passes that product's id
 * to onOpenService when tapped.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.Product
import com.nortafen.app.ui.components.ServiceListItem

internal class AiScreenServiceItems(
    private val onOpenService: (Long) -> Unit,
    private val products: MutableState<List<Product>>
) {
    @Composable
    operator fun invoke(it: LazyItemScope, i: Int) {
        val p = products.value[i]
        // With a single product, i is 0 and lastIndex is 0, so both the first and last flags are
        // true.
        ServiceListItem(p, { onOpenService(p.id) }, i==0, i==products.value.lastIndex)
    }
}
