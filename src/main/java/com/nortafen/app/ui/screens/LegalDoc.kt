/*
 * Each legal document carries a title and an updated-date text; body is read from LegalText on
 * every access rather than being stored.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.ui.legal.LegalText

/** 法务文档：正文取自 ui/legal 的 LegalText */
enum class LegalDoc(val title: String, val updated: String) {
    PRIVACY("示例应用 隐私政策", "2026 年 10 月 19 日"),
    AGREEMENT("示例应用 用户服务协议", "2026 年 9 月 30 日");

    val body: String
        get() = when (this) {
            PRIVACY -> LegalText.PRIVACY
            AGREEMENT -> LegalText.AGREEMENT
        }
}
