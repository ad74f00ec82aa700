/*
 * Places IpMismatchBlock in a lazy list, forwarding the right with no changes.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpRight

@Composable
fun LazyItemScope.IpMismatchBlockItem(ip: IpRight) {
    IpMismatchBlock(ip = ip)
}
