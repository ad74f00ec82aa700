package com.nortafen.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.ui.graphics.vector.ImageVector

/** 官网产品条目（名称、说明、链接与图标）。 */
internal data class SiteProduct(
    val name: String,
    val desc: String,
    val url: String,
    val icon: ImageVector = Icons.Filled.Apps,
)

/**
 * 官网上在卖的自有产品。App 不内置这份清单（各产品站以官网「全部产品」页为准），所以为空，
 * 产品模块只显示标题行和「全部产品」入口。
 */
internal val SITE_PRODUCTS: List<SiteProduct> = emptyList()
