/*
 * Renders the given summary through IpHero, passing it unchanged.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpSummary

@Composable
internal fun IpHeroItem(sum: IpSummary) {
    // —— Hero ——
    IpHero(sum)
}
