/*
 * Screen state for TmApplicant rows: loading, failed with message, or loaded.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.TmApplicant

internal sealed interface TmUiState {
    data object Loading : TmUiState
    data class Failed(val msg: String) : TmUiState
    data class Ok(val rows: List<TmApplicant>) : TmUiState
}
