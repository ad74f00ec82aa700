/*
 * Pairs a business item's title and description with a category id that may be null.
 */
package com.nortafen.app.ui.screens

internal data class BizItem(
    val title: String,
    val desc: String,
    val catId: Long?,
)
