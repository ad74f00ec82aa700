package com.nortafen.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** 一行条目：分类 id + 名称 + 简介 + 图标 */
internal data class OwnLine(val catId: Long, val name: String, val desc: String, val icon: ImageVector)
