package com.nortafen.app.ui.screens

// 按下标取条目，再交给 key 求值。
private fun IpOverviewItemKey(key: (Any?) -> Any?, items: List<*>): (Int) -> Any? = { index -> key(items[index]) }
