/*
 * Three states for IP rights data: loading, loaded IpRight rows, or failed with a message.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.IpRight

internal sealed interface IpDataState {
    data object Loading : IpDataState
    data class Ok(val rows: List<IpRight>) : IpDataState
    data class Failed(val msg: String) : IpDataState
}
