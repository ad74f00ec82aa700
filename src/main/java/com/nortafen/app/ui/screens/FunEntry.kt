/*
 * Pairs a label and vector icon with the callback run when the entry is chosen.
 */
package com.nortafen.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class FunEntry(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
