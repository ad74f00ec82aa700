/*
 * Renders the OWN_LINES entries as a horizontally padded OwnList inside a lazy list item,
 * forwarding each click to the onOpenCategory callback supplied at construction.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.nortafen.app.ui.theme.Space

internal class OwnLineItems(private val onOpenCategory: (Long) -> Unit) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      modifier = Modifier.padding(horizontal = Space.lg),
    ) {
      OwnList(
        OWN_LINES.map { line ->
          OwnEntry(line.icon, line.name, line.desc, "自营") { onOpenCategory(line.catId) }
        },
      )
    }
  }
}
