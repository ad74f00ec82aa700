/*
 * Fixed, fully opaque brand colors that the light color scheme in Theme.kt and CategoryStyle read
 * directly; they do not change with dark mode.
 */
package com.nortafen.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 品牌色，固定不随系统主题变化。
 */
object Brand {
    val blue = Color(0xFF1257E0)        // 品牌主色
    val blueDark = Color(0xFF0B3FA8)    // 深
    val blueLight = Color(0xFFE8F0FF)   // 浅（胶囊/浅底）
    val cyan = Color(0xFF00A6C0)

    val green = Color(0xFF12A150)
    val orange = Color(0xFFE8850C)
    val red = Color(0xFFD93F3F)

    // 中性色
    val ink = Color(0xFF16203A)
    /**
     * ink, ink2 and ink3 step from darkest to lightest text.
     */
    val ink2 = Color(0xFF4A5470)
    val ink3 = Color(0xFF8A93A8)
    val line = Color(0xFFE3E8F3)
    val bg = Color(0xFFF5F7FB)
    val card = Color(0xFFFFFFFF)
}
