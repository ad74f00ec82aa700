/*
 * Draws one lazy-list row by casting the item at the given index to a business order and showing
 * it in a card.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.BusinessApi

internal class QualificationBusinessOrderItem(
    private val items: List<*>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list is untyped, so an element that is not an order throws a cast exception here.
        val order = items[index] as BusinessApi.BizOrder
        CardBox {
            qualificationBusinessCardContent(order)
        }
    }
}
