/*
 * Draws one padded order card in a lazy list by looking up the order by index in shared state, and
 * passes OrderCard a callback that forwards that order's id to onOpenOrder.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nortafen.app.data.Order

internal class OrderRow(
    private val rows: MutableState<List<Order>>,
    private val onOpenOrder: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be valid for the current list, or this lookup throws.
        val order = rows.value[index]
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) { OrderCard(order) { onOpenOrder(order.id) } }
    }
}
