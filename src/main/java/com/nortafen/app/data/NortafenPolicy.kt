package com.nortafen.app.data

/** 共用常量：服务电话、官网、校验页、实名门禁。 */
object NortafenPolicy {
    /** 对外服务电话（展示用）。 */
    const val SERVICE_TEL = "0000-12345678"
    /** 拨号用号码（去掉分隔符）。 */
    const val SERVICE_TEL_DIAL = "000012345678"
    /** 官网主域。 */
    const val SITE = "https://www.site.example"
    /** 线上校验页。 */
    const val VERIFY_URL = "$SITE/shared-verify.html"
    /** 「我的」板块是否按实名状态门禁。 */
    const val GATE_MY_SECTIONS_BY_REALNAME = true
}
