/*
 * Places IpTraceBlock in a lazy list, handing over the given right unchanged.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpRight

@Composable
fun LazyItemScope.IpTraceBlockItem(ip: IpRight) {
    IpTraceBlock(ip = ip)
}
