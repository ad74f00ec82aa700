/*
 * A key function that ignores its argument and always returns null.
 */
package com.nortafen.app.ui.screens

import kotlin.jvm.internal.Lambda

object CategoryChipsDefaultKey : (Any?) -> Nothing?, Lambda<Nothing?>(1) {
    override fun invoke(it: Any?): Nothing? = null
}
