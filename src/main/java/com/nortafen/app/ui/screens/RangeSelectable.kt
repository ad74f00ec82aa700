/*
 * Restricts a Material 3 date picker to an inclusive date range. Each day's UTC-midnight millis
 * are converted to a LocalDate by fromMillis and checked against from and to, and years are
 * filtered by the same bounds.
 */
package com.nortafen.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** 仅允许 [from, to] 区间内的日期可选 */
@OptIn(ExperimentalMaterial3Api::class)
internal class RangeSelectable(private val from: LocalDate, private val to: LocalDate) : SelectableDates {
        override fun isSelectableDate(utcTimeMillis: Long): Boolean {
            // Converting in UTC keeps the picker's UTC-midnight value on its own calendar day; a
            // zone west of UTC would move it to the previous day.
            val d = fromMillis(utcTimeMillis)
            // Both ends are inclusive; if from is after to, the range is empty and no day is
            // selectable.
            return d in from..to
        }

        /**
         * Only years are compared, so a partly covered year stays selectable: a from of 2024-11-01
         * still lists 2024.
         */
        override fun isSelectableYear(year: Int): Boolean = year in from.year..to.year
    }

/** DatePicker 的 UTC 零点毫秒 → 日期。 */
internal fun fromMillis(utcTimeMillis: Long): LocalDate =
    Instant.fromEpochMilliseconds(utcTimeMillis).toLocalDateTime(TimeZone.UTC).date
