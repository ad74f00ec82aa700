/*
 * Adapts the demand market's list-building function to a one-argument callable that holds the
 * filtered demands, callbacks and filter state until a LazyListScope is supplied.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.Demand

// Content block for the demand market's lazy list.
class DemandMarketListContent(
	private val filtered: List<Demand>,
	private val onPostDemand: () -> Unit,
	private val cat: MutableState<String>,
	private val newest: MutableState<Boolean>,
	private val onOpenDemand: (Long) -> Unit,
) : (Any?) -> Any {
	override fun invoke(scope: Any?): Any {
		// Any argument that is not a LazyListScope throws ClassCastException here.
		return demandMarketLazyList(this.filtered, this.onPostDemand, this.cat, this.newest, this.onOpenDemand, scope as LazyListScope)
	}

}
