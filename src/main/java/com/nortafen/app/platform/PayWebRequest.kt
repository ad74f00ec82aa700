package com.nortafen.app.platform

/** 待渲染的收银台请求：地址、标题与关闭回调。 */
data class PayWebRequest(val url: String, val title: String, val onClose: (PayResult) -> Unit)
