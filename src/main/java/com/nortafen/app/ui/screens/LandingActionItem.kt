/*
 * Renders a full-width row of two equal-width buttons for a lazy list, and each button passes its
 * own fixed target string to the one onOpenWeb callback.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.nortafen.app.ui.theme.Space

internal class LandingActionItem(
    private val onOpenWeb: (String) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons take weight 1f, so they split the row evenly after the small gap between
        // them.
        BottomAction("发布需求", Modifier.weight(1f)) {
            onOpenWeb("https://www.landing.example/crowd-post.html")
        }
        BottomAction("联系顾问", Modifier.weight(1f)) {
            // This target is a tel: URI, not a web page, so the callback receives both kinds of
            // target.
            onOpenWeb("tel:075500000000")
        }
    }
    }
}
