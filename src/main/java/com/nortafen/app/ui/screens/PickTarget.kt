package com.nortafen.app.ui.screens

/** 选择器所服务的目标。 */
internal enum class PickTarget { APPLY, GRANT }
