package com.nortafen.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 渐变。 */
object Grad {
    /**
     * heroFallback repeats Brand.blue, the first stop of hero, so keep the two in step.
     */
    val hero = Brush.linearGradient(listOf(Brand.blue, Color(0xFF6B4DFF)))
    val cta = Brush.horizontalGradient(listOf(Color(0xFF4F6BFF), Color(0xFF8B4DFF)))

    /** 兜底纯色（取渐变起点）。 */
    val heroFallback = Brand.blue
}
