/*
 * Renders a padded section header: a title whose action link opens a fixed products page via
 * onOpenWeb, then a small spacer.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.theme.Space

@Composable
internal fun LazyItemScope.HomeScreenSiteSection(onOpenWeb: (String) -> Unit) {
    Column(
        modifier              = Modifier.padding(horizontal = Space.lg),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // The action passes a hard-coded address, so onOpenWeb receives the same string on every
        // tap, whatever the state.
        SectionTitle(
            title      = "我们的产品，已经上线在卖",
            actionLabel = "全部产品",
            onAction   = { onOpenWeb("https://www.vendor.example/products.html") },
        )
        // The trailing Space.sm spacer adds a bottom gap inside this item's own padded column.
        Spacer(Modifier.height(Space.sm))
    }
}
