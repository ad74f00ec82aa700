/*
 * Four payment outcomes; only Failed carries a user-facing message.
 */
package com.nortafen.app.platform

/** 收银台支付结果。 */
sealed interface PayResult {
    data object Success : PayResult
    data object Cancelled : PayResult
    data object Pending : PayResult
    data class Failed(val message: String) : PayResult
}
