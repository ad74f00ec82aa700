/*
 * Renders SITE_PRODUCTS as a horizontally padded OwnList inside a lazy list item, forwarding each
 * click to the onOpenWeb callback supplied at construction.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.nortafen.app.ui.theme.Space

internal class SiteProductItems(private val onOpenWeb: (String) -> Unit) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      modifier = Modifier.padding(horizontal = Space.lg),
    ) {
      OwnList(
        SITE_PRODUCTS.map { p ->
          OwnEntry(p.icon, p.name, p.desc, "站外") { onOpenWeb(p.url) }
        },
      )
    }
  }
}
