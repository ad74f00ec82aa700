package com.nortafen.app.data

/** 日期展示：截取到日，或「日 + 时分」。 */
object Dates {

    /** ISO 时间戳 → 只取到日（yyyy-MM-dd）。null 返回 ""。 */
    fun day(raw: String?): String = raw?.take(10) ?: ""

    /** ISO 时间戳 → 取到分钟（"yyyy-MM-dd HH:mm"）。不足 16 位原样返回，null 返回 ""。 */
    fun dayTime(raw: String?): String {
        val s = raw.orEmpty()
        // Characters 0–9 are kept, the separator at index 10 becomes a space, then 11–15 are kept.
        return if (s.length >= 16) s.substring(0, 10) + " " + s.substring(11, 16) else s
    }
}
