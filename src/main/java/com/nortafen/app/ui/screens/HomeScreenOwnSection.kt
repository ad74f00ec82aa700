/*
 * Builds a padded column of entries for site products, where a click on an entry opens that
 * product's URL through the caller's onOpenWeb callback.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import com.nortafen.app.ui.theme.Space

@Composable
internal fun LazyItemScope.HomeScreenOwnSection(onOpenWeb: (String) -> Unit) {
    Column(
        modifier              = Modifier.padding(horizontal = Space.lg),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // Entries are rebuilt from SITE_PRODUCTS on each recomposition; every entry gets the same
        // fixed tag and a lambda that captures its own product URL.
        val entries = SITE_PRODUCTS.map { prod ->
            OwnEntry(
                icon   = prod.icon,
                name   = prod.name,
                desc   = prod.desc,
                tag    = "站外",
                onClick = { onOpenWeb(prod.url) },
            )
        }
        OwnList(entries)
    }
}
