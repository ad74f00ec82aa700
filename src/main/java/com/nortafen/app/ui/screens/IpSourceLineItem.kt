/*
 * Exposes IpSourceLine as a lazy list item, passing the right along unchanged.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpRight

@Composable
fun LazyItemScope.IpSourceLineItem(ip: IpRight) {
    IpSourceLine(ip = ip)
}
