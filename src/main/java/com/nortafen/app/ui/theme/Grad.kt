package com.nortafen.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 渐变。 */
object Grad {
    /**
     * HeroFallback repeats Brand.Blue, the first stop of Hero, so keep the two in step.
     */
    val Hero = Brush.linearGradient(listOf(Brand.Blue, Color(0xFF6B4DFF)))
    val Cta = Brush.horizontalGradient(listOf(Color(0xFF4F6BFF), Color(0xFF8B4DFF)))

    /** 兜底纯色（取渐变起点）。 */
    val HeroFallback = Brand.Blue
}
