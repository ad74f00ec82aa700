/*
 * Renders the leading filter chip, labelled with the size of the full certificate list. Tapping it
 * writes into the shared category state, which the per-category chips also read and write to
 * decide their own selection.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Certificate

/**
 * Only the size of all is used, so 12 certificates give the label 全部 (12).
 */
internal class CertsScreenAllChip(
    private val all: List<Certificate>,
    private val category: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // "全部" stands for no category filter
        CertChip(
            text = "全部 (${all.size})",
            selected = category.value == "全部",
            onClick = { category.value = "全部" },
        )
    }
}
