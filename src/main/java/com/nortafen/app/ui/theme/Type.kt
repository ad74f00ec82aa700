/*
 * Defines one fixed set of Compose text styles for the hero banner, section headings, cards,
 * captions, chips and prices. Each style sets only size, weight and sometimes line height, so the
 * caller must supply colour and any other attribute.
 */
package com.nortafen.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 文字样式（卡片、分区标题、头图、标签、价格）。颜色由调用处给。 */
object Type {
    /**
     * The hero title is the largest style, at 22sp, and its 28sp line height leaves room when the
     * title wraps.
     */
    val heroTitle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
    val heroSub = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val section = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold)
    val sectionAction = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium)
    val cardTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    /**
     * The card description uses a fractional 12.5sp size, which sits between the 12sp caption and
     * the 13sp meta text.
     */
    val cardDesc = TextStyle(fontSize = 12.5.sp, lineHeight = 18.sp)
    val meta = TextStyle(fontSize = 13.sp)
    val cap = TextStyle(fontSize = 12.sp)
    val chip = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
    val price = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
