package com.nortafen.app.ui.components

/**
 * 一条分享的载荷，由 [SharePayloads] 各工厂生成。
 */
data class SharePayload(
    val title: String,
    val text: String,
    val url: String? = null,
    /** 类别徽标文字，如「项目」「需求」「客户案例」 */
    val meta: String = "松鼠云企服",
    /** 一句话摘要；默认为空 */
    val subtitle: String = "",
    /** 二维码承载的内容；可为空 */
    val qrUrl: String? = null
)
