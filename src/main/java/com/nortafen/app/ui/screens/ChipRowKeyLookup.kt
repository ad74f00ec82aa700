/*
 * Adapts a per-label key function into an index lookup over items.
 */
package com.nortafen.app.ui.screens

private class ChipRowKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
