/*
 * Passes the syncing flag, message and callback straight to IpSyncBar.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun IpSyncBarItem(syncing: Boolean, syncMessage: String, onSync: () -> Unit) {
    // —— 同步卡 ——
    IpSyncBar(syncing, syncMessage, onSync)
}
