package com.nortafen.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.decodeImageBitmap
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络图片：按 [url] 下载并解码；下载中是浅灰底，无地址或失败时浅灰底 + [placeholder] 文字。
 *
 * 尺寸、圆角由 [modifier] 决定（调用方先 size 再 clip）。
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: String? = null,
) {
    // Keyed on url, so a recycled list cell that gets another address loads again. A failed
    // download or an undecodable body both end as null, which shows the placeholder.
    val image by produceState<ImageBitmap?>(null, url) {
        value = if (url.isNullOrBlank()) null
        else runCatching { withContext(Dispatchers.IO) { decodeImageBitmap(Http.getBytes(url)) } }.getOrNull()
    }
    val bitmap = image
    if (bitmap != null) {
        Image(bitmap, contentDescription, modifier, contentScale = contentScale)
    } else {
        Box(modifier.background(PlaceholderBg), contentAlignment = Alignment.Center) {
            if (!placeholder.isNullOrBlank()) Text(placeholder, color = Brand.ink3, fontSize = 11.sp)
        }
    }
}

/** 图片占位底色：墨色 6%，白底上是浅灰，渐变底上仍透出底色。 */
private val PlaceholderBg = Color(0x0F16203A)
