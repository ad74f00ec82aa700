/*
 * Named translucent colors; the top byte is alpha, for example 0x1F ≈ 12% white.
 */
package com.nortafen.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 覆盖层透明色：低透明度叠加，给命名 token 免得散落裸 alpha。
 */
object Overlay {
    val white12 = Color(0x1FFFFFFF)
    val white20 = Color(0x33FFFFFF)
    val white70 = Color(0xB3FFFFFF)
    val ink70 = Color(0xB316203A)
}
