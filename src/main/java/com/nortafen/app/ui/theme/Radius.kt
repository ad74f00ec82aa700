/*
 * Corner radii in dp; 999.dp for pill fully rounds any normal-height shape.
 */
package com.nortafen.app.ui.theme

import androidx.compose.ui.unit.dp

/** 圆角。 */
object Radius {
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 28.dp
    val pill = 999.dp
}
