/*
 * Renders case hits as a horizontally scrolling row inside a lazy list item, handing each cell the
 * shared state and its index.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.CaseHit
import com.nortafen.app.ui.theme.Space

/**
 * Reading cases.value here means a new list in the state resizes the row.
 */
@Composable
internal fun LazyItemScope.HomeScreenCasesRow(
    onOpenWeb: (String) -> Unit,
    cases: MutableState<List<CaseHit>>,
) = LazyRow(
    contentPadding        = PaddingValues(horizontal = Space.lg),
    horizontalArrangement = Arrangement.spacedBy(Space.sm),
) { items(cases.value.size) { HomeScreenCaseItem(onOpenWeb, cases, it) } }
