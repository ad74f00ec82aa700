/*
 * Maps a list index to the content type of the category chip pair at that index.
 */
package com.nortafen.app.ui.screens

import kotlin.jvm.internal.Lambda

class CategoryChipsContentTypeLambda(
    private val contentType: (Pair<String?, String>) -> Any?,
    private val items: List<Pair<String?, String>>,
) : (Int) -> Any?, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
