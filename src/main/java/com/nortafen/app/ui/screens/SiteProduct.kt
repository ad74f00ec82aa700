package com.nortafen.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.ui.graphics.vector.ImageVector

/** 官网产品条目（名称、说明、链接与图标）。 */
private data class SiteProduct(
    val name: String,
    val desc: String,
    val url: String,
    val icon: ImageVector = Icons.Filled.Apps,
)
