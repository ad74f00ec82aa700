package com.nortafen.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.nortafen.app.platform.qrCodeBitmap

/** Renders [content] as a QR code on a white background.
 *  Nothing is drawn inside the box when [qrCodeBitmap] returns null.
 *
 *  @param size the on-screen size of the code (default 220dp).
 */
@Composable
fun QrImage(content: String, size: Dp = 220.dp, modifier: Modifier = Modifier) {
    // Cached so the code is rebuilt only when content or size changes, not on every recomposition;
    // the 720 argument is the same at every size, and ContentScale.Fit scales the result to the
    // box.
    val bitmap = remember(content, size) { qrCodeBitmap(content, 720) }
    Box(
        modifier = modifier.size(size).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // On null the box still takes its full size and white background, so the layout does not
        // shift.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "二维码",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
