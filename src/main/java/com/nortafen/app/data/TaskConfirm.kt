/*
 * Splits a tag string on ASCII or full-width commas, semicolons or 、 into trimmed non-empty tags,
 * then tests for, removes or re-adds MARK. strip and tagsWith rejoin with "，", so separators come
 * out normalized.
 */
package com.nortafen.app.data

/**
 * 阶段「二次确认」—— 在标签串中识别、去除或追加中文标记「需客户确认」。
 */
object TaskConfirm {
    const val MARK = "需客户确认"
    private val SEP = Regex("[,，、;；]")

    fun tags(raw: String): List<String> =
        raw.split(SEP).map { it.trim() }.filter { it.isNotEmpty() }

    fun hasMark(raw: String): Boolean = tags(raw).contains(MARK)

    fun strip(raw: String): String = tags(raw).filter { it != MARK }.joinToString("，")

    fun tagsWith(raw: String, needConfirm: Boolean): String {
        val rest = tags(raw).filter { it != MARK }
        // Any existing MARK is removed first, so tagsWith("a;需客户确认,b", true) gives "a，b，需客户确认",
        // with a single MARK at the end.
        return (if (needConfirm) rest + MARK else rest).joinToString("，")
    }

    /**
     * 是否处于“派单待确认（需客户确认）”状态。
     * 待确认 = 含标记 且 未确认。
     */
    fun pending(rawTags: String, confirmed: Boolean): Boolean =
        hasMark(rawTags) && !confirmed
}
