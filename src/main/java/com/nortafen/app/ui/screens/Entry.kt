package com.nortafen.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** 快捷入口：标题 + 图标 + 点击。 */
internal data class Entry(val label: String, val icon: ImageVector, val onClick: () -> Unit)
