/*
 * Turns a lazy-list index into a key by fetching that category item and applying the supplied key
 * function.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.DemandCategory

class FilterPanelItemsKey(
	private val key: (DemandCategory.Item) -> Any,
	private val items: List<DemandCategory.Item>,
) : (Any?) -> Any? {
	override fun invoke(index: Any?): Any? {
		return key.invoke(items[((index as Number).toInt())])
	}

}
