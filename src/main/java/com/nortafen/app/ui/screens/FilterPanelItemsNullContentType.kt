/*
 * Ignores its argument, and the JvmField INSTANCE gives callers one shared object instead of a new
 * one per use.
 */
package com.nortafen.app.ui.screens

// Default content type for category items: none.
class FilterPanelItemsNullContentType : (Any?) -> Any? {
	override fun invoke(p0: Any?): Any? {
		return null
	}

	companion object {
		@JvmField
		val INSTANCE = FilterPanelItemsNullContentType()
	}

}
