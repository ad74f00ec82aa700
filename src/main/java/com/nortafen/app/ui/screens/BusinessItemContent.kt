/*
 * Draws one row of a lazy business list: the business at the given index is padded and handed to
 * BusinessCard with its category label and two tap callbacks, one opening it by id and one opening
 * its front URL.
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
import com.nortafen.app.data.Business
import com.nortafen.app.ui.components.openUrl

private class BusinessItemContent(
    private val businesses: List<Business>,
    private val onOpenBusiness: (Long) -> Unit,
    private val catMap: MutableState<Map<Long, String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            // Reading catMap.value here ties the row to that state, so it redraws when the
            // category map changes; index must lie within businesses or the lookup throws.
            BusinessCard(businesses[index], bigCategory(catMap.value, businesses[index]),
                { onOpenBusiness(businesses[index].id) },
                { openUrl(businesses[index].frontUrl) })
        }
    }
}
