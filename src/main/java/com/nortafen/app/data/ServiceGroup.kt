/*
 * Service-group record; hasQr is true only when qrUrl is non-null and not blank.
 */
package com.nortafen.app.data

/**
 * 服务群信息：名称、分类、说明、图标与群二维码。
 */
data class ServiceGroup(
    val name: String = "",
    val category: String = "",
    val desc: String = "",
    val iconUrl: String? = null,
    val qrUrl: String? = null
) {
    val hasQr: Boolean get() = !qrUrl.isNullOrBlank()
}
