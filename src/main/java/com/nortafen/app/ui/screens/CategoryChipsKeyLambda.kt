/*
 * Maps a list index to the key of the category chip pair at that index.
 */
package com.nortafen.app.ui.screens

import kotlin.jvm.internal.Lambda

class CategoryChipsKeyLambda(
    private val key: (Pair<String?, String>) -> Any,
    private val items: List<Pair<String?, String>>,
) : (Int) -> Any, Lambda<Any>(1) {
    override fun invoke(index: Int): Any = key(items[index])
}
