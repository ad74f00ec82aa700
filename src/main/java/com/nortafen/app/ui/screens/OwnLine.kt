package com.nortafen.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Groups
import androidx.compose.ui.graphics.vector.ImageVector
import com.nortafen.app.data.MarketCategories

/** 一行条目：分类 id + 名称 + 简介 + 图标 */
internal data class OwnLine(val catId: Long, val name: String, val desc: String, val icon: ImageVector)

/**
 * 自营业务线：软件开发、AI 落地、共享员工（各有落地页）；商标、资质、财税等第三方服务在企服市场。
 * 名称与简介取自 [MarketCategories] 的一级类目。
 */
internal val OWN_LINES: List<OwnLine> = listOf(
    500L to Icons.Filled.Code,
    501L to Icons.Filled.AutoAwesome,
    502L to Icons.Filled.Groups,
).mapNotNull { (id, icon) -> MarketCategories.topOf(id)?.let { OwnLine(it.id, it.name, it.desc, icon) } }
