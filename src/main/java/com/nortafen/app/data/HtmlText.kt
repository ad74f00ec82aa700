package com.nortafen.app.data

/** 去掉 HTML 标签、常见实体，留普通可读文字 */
object HtmlText {
    private val TAG = Regex("<[^>]+>")
    private val SPACES = Regex("\\s+")

    fun plain(raw: String?): String {
        var s = raw ?: ""
        // Entities are decoded before tag stripping, so "&lt;b&gt;" is removed as a tag.
        s = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"")
        // 把标签换成空格，防止文字粘连
        s = TAG.replace(s, " ")
        s = SPACES.replace(s, " ")
        return s.trim()
    }
}
