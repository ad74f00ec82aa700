package com.nortafen.app.ui.components

/** Page presentation state: loading flag, error text (empty when none),
 *  `gated` and `empty` flags. */
data class PageState(
    val loading: Boolean = false,
    val error: String = "",
    val gated: Boolean = false,
    val empty: Boolean = false,
)
