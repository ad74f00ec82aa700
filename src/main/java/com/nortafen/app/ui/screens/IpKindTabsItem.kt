/*
 * Binds IpKindTabs to the nullable kind-filter state, showing its value as selected and storing
 * each pick.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpKind
import com.nortafen.app.data.IpSummary

@Composable
internal fun IpKindTabsItem(summary: IpSummary, kindFilter: androidx.compose.runtime.MutableState<IpKind?>) {
    // —— 题材筛选 ——
    IpKindTabs(summary = summary, selected = kindFilter.value, onSelect = { kindFilter.value = it })
}
