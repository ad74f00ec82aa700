package com.nortafen.app.platform

import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

// 统一日期时间工具：基于 kotlinx-datetime（多平台），业务时区取东八区。
// 业务从这里拿"现在/今天"。

val BizTimeZone: TimeZone = TimeZone.of("Asia/Shanghai")

/** 当前时间的 epoch 毫秒。 */
fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

/** 今天（东八区）的日期。 */
fun todayLocalDate(): LocalDate = Clock.System.now().toLocalDateTime(BizTimeZone).date

/** 两个日期间的天数差（to - from）。 */
fun daysBetween(from: LocalDate, to: LocalDate): Long =
    to.toEpochDays().toLong() - from.toEpochDays().toLong()

/** 当前时间的 ISO-8601 瞬时点串（UTC，以 Z 结尾）。 */
fun nowIsoInstant(): String = Clock.System.now().toString()

/** 今天（东八区）的 ISO 日期串（YYYY-MM-DD）。 */
fun todayIsoDate(): String =
    Clock.System.now().toLocalDateTime(BizTimeZone).date.toString()

/** [days] 天后（负数=前）的 ISO 日期串。 */
fun isoDatePlusDays(days: Int): String =
    Clock.System.now().toLocalDateTime(BizTimeZone).date
        .plus(DatePeriod(days = days)).toString()

/** 今天（东八区）的 epochDay（自 1970-01-01 起的天数）。 */
fun todayEpochDay(): Long =
    Clock.System.now().toLocalDateTime(BizTimeZone).date.toEpochDays().toLong()

/** epochDay 转 ISO 日期串。 */
fun epochDayToIsoDate(epochDay: Long): String =
    LocalDate.fromEpochDays(epochDay.toInt()).toString()

/** ISO 日期串转 epochDay（解析失败 null）。 */
fun isoDateToEpochDay(iso: String): Long? = runCatching {
    // take(10) keeps only the YYYY-MM-DD part; a time or offset after it is dropped, not converted
    // to the business zone.
    LocalDate.parse(iso.take(10)).toEpochDays().toLong()
}.getOrNull()

/** ISO 日期间的天数差（to - from），解析失败 null。 */
fun daysBetweenIso(from: String, to: String): Long? {
    val a = isoDateToEpochDay(from) ?: return null
    val b = isoDateToEpochDay(to) ?: return null
    // Positive when to is later; for example, epoch days 100 and 103 give 3.
    return b - a
}

/**
 * ISO 日期（YYYY-MM-DD）转东八区当天 00:00 的 epoch 毫秒。
 * 解析失败返回 null。
 */
fun isoDateStartMillis(iso: String): Long? = runCatching {
    // Midnight in Asia/Shanghai is 16:00 UTC of the previous day, so the result is 8 hours before
    // UTC midnight.
    LocalDate.parse(iso.take(10))
        .atStartOfDayIn(BizTimeZone)
        .toEpochMilliseconds()
}.getOrNull()

/**
 * 当前时间（东八区）的定长戳 "MMdd-HHmm"。
 */
fun stampMmddHhmm(): String {
    val dt = Clock.System.now().toLocalDateTime(BizTimeZone)
    // Zero-pads to two digits, so the stamp is always 9 characters; for example, the 9th of March
    // at 14:05 gives "0309-1405".
    fun two(n: Int) = if (n < 10) "0$n" else "$n"
    return two(dt.monthNumber) + two(dt.dayOfMonth) + "-" + two(dt.hour) + two(dt.minute)
}
