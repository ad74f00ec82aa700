/*
 * Lets IpRightsBlock sit in a lazy list by forwarding the right unchanged.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpRight

@Composable
fun LazyItemScope.IpRightsBlockItem(ip: IpRight) {
    IpRightsBlock(ip = ip)
}
