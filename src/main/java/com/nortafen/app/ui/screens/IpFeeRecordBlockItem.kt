/*
 * Shows IpFeeRecordBlock as a lazy list item, built from the shared fee state.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.IpFeeRecordBlockItem(
    onOpenAdvisor: () -> Unit,
    feeState: MutableState<FeeUiState>,
) {
    // Reading value here makes this item recompose when the state changes.
    IpFeeRecordBlock(
        feeState = feeState.value,
        onOpenAdvisor = onOpenAdvisor,
    )
}
