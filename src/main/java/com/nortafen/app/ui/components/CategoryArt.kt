/*
 * Loads a bundled image by resource path and shows it square at the given size, with an equally
 * sized blank box while it loads or when reading or decoding fails.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.nortafen.app.platform.decodeImageBitmap
import com.nortafen.app.resources.Res

/**
 * 品类插画：读打包资源 [icon]（如 CategoryStyle 的 `files/cat_*.png`），按 [size] 见方显示。
 * 读不到时留同尺寸空位，版面不跳动。
 */
@Composable
fun CategoryArt(icon: String, size: Dp) {
    // The load is keyed on icon, so a new path reruns it, and runCatching turns any read or decode
    // failure into null.
    val art by produceState<ImageBitmap?>(null, icon) {
        value = runCatching { decodeImageBitmap(Res.readBytes(icon)) }.getOrNull()
    }
    val bitmap = art
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Fit)
    } else {
        Box(Modifier.size(size))
    }
}
