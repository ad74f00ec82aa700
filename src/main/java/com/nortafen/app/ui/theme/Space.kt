/*
 * Spacing scale in dp, growing from 4 to 36 in uneven steps.
 */
package com.nortafen.app.ui.theme

import androidx.compose.ui.unit.dp

/** 间距（dp）。 */
object Space {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 28.dp
    val huge = 36.dp
}
