/*
 * Shows the active search keyword as a removable chip in a row. Clearing it empties both the
 * committed keyword and the text input and increments the reload counter; nothing is drawn while
 * the keyword is blank.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.nortafen.app.ui.components.ActiveFilterChip
import com.nortafen.app.ui.theme.Space

/** Chip in the top bar showing the active search keyword; clearing it resets the search and reloads. */
class MarketKeywordChip(
    private val keywordDelegate: MutableState<String>,
    private val inputDelegate: MutableState<String>,
    private val reloadKeyDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // The blank check also skips the spacer, so a missing keyword leaves no gap; a
        // whitespace-only keyword counts as blank.
        if (keywordDelegate.value.isBlank()) return
        Spacer(Modifier.width(Space.sm))
        // The counter increments rather than toggling, so every clear writes a new value even when
        // nothing else changed.
        ActiveFilterChip(
            text = keywordDelegate.value,
            onClear = {
                inputDelegate.value = ""
                keywordDelegate.value = ""
                reloadKeyDelegate.value = reloadKeyDelegate.value + 1
            },
        )
    }
}
