package com.nortafen.app.ui.screens

// items 的默认 contentType：恒为 null。
private val IpOverviewNullKey: (Any?) -> Nothing? = { null }
