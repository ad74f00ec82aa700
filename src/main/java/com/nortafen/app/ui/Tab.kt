package com.nortafen.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 底部主功能 Tab：路由 + 显示名 + 图标。 */
data class Tab(val route: String, val title: String, val icon: ImageVector)
