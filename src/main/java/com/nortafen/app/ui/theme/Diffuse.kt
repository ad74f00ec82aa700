package com.nortafen.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 页面背景：自上而下的竖向浅色渐变。
 */
fun Modifier.diffuseBackground(
    colors: List<Color> = listOf(
        Color(0xFFE9F0FF),
        Color(0xFFF3F7FF),
        Color(0xFFFFFFFF),
    ),
): Modifier = this.background(Brush.verticalGradient(colors))
