/*
 * Holds one in-app toast message as Compose state; composables reading current recompose when show
 * sets it or clear nulls it.
 */
package com.nortafen.app.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 应用内全局 Toast 状态。 */
object ToastCenter {
    var current: String? by mutableStateOf(null)
        private set

    fun show(message: String) {
        if (message.isBlank()) return
        current = message
    }

    fun clear() { current = null }
}
