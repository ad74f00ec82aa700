/*
 * Holds an attachment's name, optional link and type; it is openable only when the link is
 * non-blank.
 */
package com.nortafen.app.data

/** 附件：名称与可选的链接地址。*/
data class IpDoc(
    val name: String,
    val url: String?,
    /** 附件归类，可空。*/
    val docType: String? = null,
) {
    val openable: Boolean get() = !url.isNullOrBlank()   // 无链接的附件不可打开
}
