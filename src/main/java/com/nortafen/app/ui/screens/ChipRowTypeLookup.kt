/*
 * Adapts a per-label content type function into an index lookup over items.
 */
package com.nortafen.app.ui.screens

private class ChipRowTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
