/*
 * Binds IpDueChips to the due-filter state, showing its value as selected and writing each pick
 * back.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpSummary

@Composable
internal fun IpDueChipsItem(summary: IpSummary, dueFilter: androidx.compose.runtime.MutableState<Int>) {
    // —— 截止筛选 ——
    IpDueChips(summary = summary, selected = dueFilter.value, onSelect = { dueFilter.value = it })
}
