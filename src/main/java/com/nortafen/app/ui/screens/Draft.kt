package com.nortafen.app.ui.screens

import com.nortafen.app.data.AiAttachment

/** 附件草稿：附件 + 原始字节。 */
data class Draft(val key: Long, val att: AiAttachment, val bytes: ByteArray)
