/*
 * Click handler for one category chip. Because it compares a captured selection with the chip's
 * code, it must be recreated whenever the selection changes.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.DemandCategory

// Toggles the category: clicking the selected one clears the filter.
internal class FilterPanelCategoryClick(
	private val onCat: (String) -> Unit,
	private val cat: String,
	private val c: DemandCategory.Item,
) : () -> Unit {
	override fun invoke(): Unit {
		onCat(if (cat == c.code) "" else c.code)
		return Unit
	}

}
