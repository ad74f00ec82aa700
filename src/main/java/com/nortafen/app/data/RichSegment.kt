/*
 * A segment is either raw HTML or a table of header and row cells.
 */
package com.nortafen.app.data

/**
 * 富文本渲染段：HTML 片段，或解析成表头 + 行的表格。
 */
sealed interface RichSegment {
    data class Html(val html: String) : RichSegment
    data class Table(val head: List<String>, val body: List<List<String>>) : RichSegment
}
