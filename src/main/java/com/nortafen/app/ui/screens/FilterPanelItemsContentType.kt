/*
 * Turns a lazy-list index into a content type by fetching that category item and passing it to the
 * supplied function.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.DemandCategory

class FilterPanelItemsContentType(
	private val contentType: (DemandCategory.Item) -> Any?,
	private val items: List<DemandCategory.Item>,
) : (Any?) -> Any? {
	override fun invoke(index: Any?): Any? {
		// index must be a Number within items' bounds.
		return contentType.invoke(items[((index as Number).toInt())])
	}

}
