package com.nortafen.app.ui.screens

// 按下标取条目，再交给 contentType 求值。
private fun IpOverviewItemType(contentType: (Any?) -> Any?, items: List<*>): (Int) -> Any? = { index -> contentType(items[index]) }
