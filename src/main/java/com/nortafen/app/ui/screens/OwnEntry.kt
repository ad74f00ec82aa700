package com.nortafen.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** 操作入口：图标 + 名称 + 简介 + 标签 + 点击处理 */
internal data class OwnEntry(val icon: ImageVector, val name: String, val desc: String, val tag: String, val onClick: () -> Unit)
