package com.nortafen.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.decodeThumbnail

/**
 * 新建任务时把待附图片解码成缩略图（失败单张置 null）。
 */
internal fun decodeThumbnails(images: List<PickedFile>): List<ImageBitmap?> =
    images.map { pf -> runCatching { decodeThumbnail(pf.bytes, 240) }.getOrNull() }
