package com.nortafen.app.ui.components

import com.nortafen.app.platform.SystemUi

/**
 * 在应用外打开链接：https 走浏览器，`tel:` 拨号盘，`mailto:` 邮件应用（交给 [SystemUi.openExternal]）。
 * 空或 null 不做事。
 */
fun openUrl(url: String?) {
    url?.let { SystemUi.openExternal(it) }
}
