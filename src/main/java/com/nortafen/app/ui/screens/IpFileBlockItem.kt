/*
 * Exposes IpFileBlock as a lazy list item, passing the given right straight through.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpRight

@Composable
fun LazyItemScope.IpFileBlockItem(ip: IpRight) {
    IpFileBlock(ip = ip)
}
