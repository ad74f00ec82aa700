/*
 * Exposes IpDetailHero as a lazy list item, handing the right straight through.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpRight

@Composable
fun LazyItemScope.IpDetailHeroItem(ip: IpRight) {
    IpDetailHero(ip = ip)
}
