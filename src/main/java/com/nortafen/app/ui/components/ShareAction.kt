package com.nortafen.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 一项分享动作（分享面板里的一个图标）。
 *  [key]    标识
 *  [label]  显示名
 *  [tint]   图标底色
 *  [onClick] 点击执行
 */
data class ShareAction(
    val key: String,
    val label: String,
    val tint: Color,
    val icon: ImageVector,
    val onClick: () -> Unit
)
