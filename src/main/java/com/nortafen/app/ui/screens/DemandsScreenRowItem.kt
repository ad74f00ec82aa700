/*
 * Renders one demand card for a lazy-list index, reading the row from the caller-owned rows state.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nortafen.app.data.Demand

class DemandsScreenRowItem(
    private val onOpenDemand: (Long) -> Unit,
    private val rows: MutableState<List<Demand>>,
) {
@Composable
operator fun LazyItemScope.invoke(index: Int) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            val d = rows.value[index]
                            // The click re-reads rows at click time rather than using d, so a
                            // replaced list yields the id now at that index.
                            DemandCard(d, onClick = { onOpenDemand(rows.value[index].id) })
                        }
}
}
