package com.nortafen.app.data

import com.nortafen.app.platform.formatFixed

/** Rich-text output (HTML with tables) split for display, and its plain-text reads. */
object RichHtml {
    private val TABLE = Regex("<table[^>]*>([\\s\\S]*?)</table>", RegexOption.IGNORE_CASE)
    private val ROW = Regex("<tr[^>]*>([\\s\\S]*?)</tr>", RegexOption.IGNORE_CASE)
    private val CELL = Regex("<(t[hd])[^>]*>([\\s\\S]*?)</t[hd]>", RegexOption.IGNORE_CASE)
    private val HEADING = Regex("<h[1-6][\\s>]", RegexOption.IGNORE_CASE)

    /** HTML runs and tables in document order; blank runs between tables are dropped. */
    fun segments(raw: String): List<RichSegment> {
        val out = ArrayList<RichSegment>()
        var at = 0
        for (m in TABLE.findAll(raw)) {
            raw.substring(at, m.range.first).takeIf { it.isNotBlank() }?.let { out.add(RichSegment.Html(it)) }
            out.add(table(m.groupValues[1]))
            at = m.range.last + 1
        }
        raw.substring(at).takeIf { it.isNotBlank() }?.let { out.add(RichSegment.Html(it)) }
        return out
    }

    /** A first row of <th> cells is the head; otherwise every row is body. */
    private fun table(inner: String): RichSegment.Table {
        val rows = ROW.findAll(inner).map { r -> CELL.findAll(r.groupValues[1]).toList() }.filter { it.isNotEmpty() }.toList()
        val first = rows.firstOrNull()
        val hasHead = first != null && first.all { it.groupValues[1].equals("th", true) }
        val text = { cells: List<MatchResult> -> cells.map { HtmlText.plain(it.groupValues[2]) } }
        return RichSegment.Table(
            head = if (hasHead) text(first!!) else emptyList(),
            body = (if (hasHead) rows.drop(1) else rows).map(text),
        )
    }

    fun plain(html: String): String = HtmlText.plain(html)

    /** Number of <h1>…<h6> headings. */
    fun headCount(s: String): Int = HEADING.findAll(s).count()

    /** A character count in thousands, one decimal: 12345 → "12.3". */
    fun wan(n: Int): String = formatFixed(n / 1000.0, 1)
}
