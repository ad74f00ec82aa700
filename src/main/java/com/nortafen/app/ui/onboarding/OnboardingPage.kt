/*
 * Describes one onboarding page: its art, a title split into two lines plus a highlight, subtitle,
 * button label, primary flag, three art numbers and a curve.
 */
package com.nortafen.app.ui.onboarding

import androidx.compose.ui.geometry.Offset

internal data class OnboardingPage(
    val index: Int,
    val art: String,
    val titleLine1: String,
    val titleLine2: String,
    val titleHighlight: String,
    val sub: String,
    val button: String,
    val primary: Boolean,
    val artH: Float,
    val artB: Float,
    val artR: Float,
    val curve: List<Offset>,
)
