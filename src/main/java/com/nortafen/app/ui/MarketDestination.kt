/*
 * Reads optional category, subcategory and keyword presets from the back stack entry and passes
 * them to the market screen with its navigation callbacks. Each callback is remembered keyed on
 * nav, so recomposition keeps the same lambda until the controller changes.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.MarketScreen

/** 集市页，可带 cat/sub/q 预设；cat/sub 非正数视为未指定。 */
class MarketDestination(private val nav: NavHostController) {
    @Composable operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Bundle.getLong returns 0 for a missing key, so takeIf turns 0 or negatives into null;
        // for example, cat=0 means no category, while cat=7 stays 7.
        val cat = entry.arguments?.getLong("cat")?.takeIf { it > 0 }
        val sub = entry.arguments?.getLong("sub")?.takeIf { it > 0 }
        // A missing keyword or null arguments becomes the empty string.
        val q   = entry.arguments?.getString("q") ?: ""
        MarketScreen(
            categoryId      = cat,
            subCategoryId   = sub,
            keyword         = q,
            onToolClick     = remember(nav) { { nav.navigate("patent-fee") } },
            onAllClick      = remember(nav) { { nav.navigate("apps") } },
            onBack          = remember(nav) { { nav.popBackStack() } },
            onCategoryClick = remember(nav) { { id: Long -> nav.navigate(Routes.market(id)) } },
            onOpenService   = remember(nav) { { id: Long -> nav.navigate(Routes.service(id)) } },
        )
    }
}
