/*
 * Maps each right kind to a stored code, a display label, and a text and background colour pair.
 */
package com.nortafen.app.data

import androidx.compose.ui.graphics.Color

enum class IpKind(val code: String, val label: String, val tint: Color, val bg: Color) {
    TRADEMARK("trademark", "商标", Color(0xFFC96A00), Color(0xFFFFF3E4)),
    PATENT("patent", "专利", Color(0xFF1257E0), Color(0xFFEAF1FF)),
    COPYRIGHT("copyright", "软著", Color(0xFF6B4DFF), Color(0xFFF0EDFF)),
    OTHER("other", "其他", Color(0xFF475069), Color(0xFFECEFF5));

    companion object {
        /**
         * Unknown or null codes fall back to OTHER instead of failing, so of(null) gives OTHER.
         */
        fun of(code: String?) = values().firstOrNull { it.code == code } ?: OTHER
    }
}
