/*
 * Turns a date string into day counts. daysLeft takes the last second of the due date in
 * BizTimeZone and divides the time left from now into days, while daysSince counts calendar days
 * from a billing date to today. Both read only the first ten characters as an ISO date and return
 * null if the text is shorter or fails to parse.
 */
package com.nortafen.app.data

import com.nortafen.app.platform.BizTimeZone
import com.nortafen.app.platform.daysBetween
import com.nortafen.app.platform.nowMillis
import com.nortafen.app.platform.todayLocalDate
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atStartOfDayIn
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 到期日剩余天数与账单日已过天数的计算。
 * 到期判断按业务时区，不受设备所在时区影响。
 */
object Due {
    /** 返回剩余天数；负数=已逾期，null=无到期日。 */
    fun daysLeft(raw: String?): Int? {
        val d = raw?.take(10)?.takeIf { it.length == 10 } ?: return null
        return try {
            // 到期日当天 23:59:59 为止
            val expireMs = LocalDate.parse(d).atStartOfDayIn(BizTimeZone).toEpochMilliseconds() +
                86_400_000L - 1000
            val leftMs = expireMs - nowMillis()
            // Overdue time rounds down, so one second past expiry already gives -1. Time left is
            // cut to whole minutes by integer division, then rounded up in days: 25 hours left is
            // 1500 minutes, about 1.04 days, so the result is 2. Under one minute left gives 0.
            if (leftMs < 0) floor(leftMs / 86_400_000.0).toInt()
            else ceil(leftMs / 60_000 / 1440.0).toInt()
        } catch (e: Exception) { null }
    }

    /** 返回账单日已过天数（0=账单日当天，负数=未到账单日），null=无账单日。仅按完整日期算。 */
    fun daysSince(raw: String?): Int? {
        val d = raw?.take(10)?.takeIf { it.length == 10 } ?: return null
        return try {
            daysBetween(LocalDate.parse(d.take(10)), todayLocalDate()).toInt()
        } catch (e: Exception) { null }
    }
}
