package com.nortafen.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 品牌色，固定不随系统主题变化。
 */
object Brand {
    /**
     * These stay fixed. LightColors maps them, while DarkColors uses its own literals.
     */
    val Blue = Color(0xFF1257E0)        // 品牌主色
    val BlueDark = Color(0xFF0B3FA8)    // 深
    val BlueLight = Color(0xFFE8F0FF)   // 浅（胶囊/浅底）
    val Cyan = Color(0xFF00A6C0)

    val Green = Color(0xFF12A150)
    val Orange = Color(0xFFE8850C)
    val Red = Color(0xFFD93F3F)

    // 中性色
    val Ink = Color(0xFF16203A)
    val Ink2 = Color(0xFF4A5470)
    val Ink3 = Color(0xFF8A93A8)
    val Line = Color(0xFFE3E8F3)
    val Bg = Color(0xFFF5F7FB)
    val Card = Color(0xFFFFFFFF)
}
