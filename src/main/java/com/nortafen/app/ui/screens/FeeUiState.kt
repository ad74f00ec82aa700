/*
 * Four states a fee view can take: loading, login needed, failed with a message, or holding fee
 * records.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.PatentFeeApi

internal sealed interface FeeUiState {
    object Loading : FeeUiState
    object NeedLogin : FeeUiState
    data class Failed(val msg: String) : FeeUiState
    data class Ok(val records: List<PatentFeeApi.Record>) : FeeUiState
}
