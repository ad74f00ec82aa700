/*
 * Renders a labelled date field whose row opens a Material 3 date picker dialog when tapped, and
 * reports the confirmed date as an ISO "YYYY-MM-DD" string. The caller owns the value: the field
 * only displays it, and changes it through onChange. A local pickerOpen flag is the only state,
 * and it decides whether the dialog is composed. Dates cross between the string and the picker's
 * epoch milliseconds through UTC start of day in both directions, so a date round-trips unchanged.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.platform.todayLocalDate
import com.nortafen.app.ui.theme.Brand
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * 日期选择字段：
 *
 * - 触发器：
 *   - 已选：灰底 + 深色字
 *   - 未选（value 为空）：灰底 + ink3 占位文字
 *   - 右侧：可用时为蓝色"选择 ›"，不可用时为 "—"
 * - 点击任意区域弹出 Material 3 DatePicker
 * - 取消 / 点阴影关闭不写 value；确认写回 YYYY-MM-DD 字符串
 *
 * @param value "YYYY-MM-DD" 字符串；空串代表未选
 * @param onChange 用户确认新日期时回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickField(
    label: String,
    value: String,
    enabled: Boolean = true,
    onChange: (String) -> Unit,
) {
    // Set to true only by tapping the row. Cleared by confirm, cancel or an outside dismiss.
    var pickerOpen by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = Brand.ink3, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // When enabled is false the row ignores taps, so the dialog can never open, but the
        // current value is still shown.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(Brand.bg)
                .clickable(enabled = enabled) { pickerOpen = true }
                .padding(horizontal = 10.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isBlank means a whitespace-only value also shows the placeholder.
            val empty = value.isBlank()
            Text(
                if (empty) "点这里选日期" else value,
                color = if (empty) Brand.ink3 else Brand.ink,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                if (enabled) "选择 ›" else "—",
                color = if (enabled) Brand.blue else Brand.ink3,
                fontSize = 12.sp,
            )
        }
    }

    // The picker state below is remembered inside this branch. It is dropped when the dialog
    // closes, so each opening is seeded again from the current value.
    if (pickerOpen) {
        // 把已有 value 解析成 epoch millis 作为 initialSelectedDateMillis；解析不出则不预选
        val initialLocal: LocalDate? = parseDateOrNull(value)
        // UTC midnight matches the picker's millisecond convention. For example, 2024-03-05
        // becomes 1709596800000.
        val initialMillis: Long? = initialLocal
            ?.atStartOfDayIn(TimeZone.UTC)
            ?.toEpochMilliseconds()
        // For a current year N the selectable years are 2000 through N+3.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            yearRange = (2000..(todayLocalDate().year + 3)),
        )
        // Dismissing by tapping outside closes the dialog without calling onChange.
        DatePickerDialog(
            onDismissRequest = { pickerOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val millis = state.selectedDateMillis
                        if (millis != null) {
                            // The conversion back also uses UTC. A local zone west of UTC could
                            // otherwise shift the result to the previous day.
                            val picked = Instant
                                .fromEpochMilliseconds(millis)
                                .toLocalDateTime(TimeZone.UTC)
                                .date
                            // LocalDate.toString yields the same ISO form that parseDateOrNull
                            // accepts.
                            onChange(picked.toString())
                        }
                        pickerOpen = false
                    },
                    enabled = state.selectedDateMillis != null,
                ) { Text("确认", color = Brand.blue) }
            },
            dismissButton = {
                TextButton(onClick = { pickerOpen = false }) { Text("取消", color = Brand.ink2) }
            },
            colors = DatePickerDefaults.colors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            // This picker and the confirm button read the same state, so a selection here enables
            // confirm.
            DatePicker(
                state = state,
                colors = DatePickerDefaults.colors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        }
    }
}

/**
 * Trims the input and parses it as ISO. Any failure, such as a blank string or a month of 13,
 * returns null, so the picker opens with no preselection instead of throwing.
 */
private fun parseDateOrNull(s: String): LocalDate? {
    return runCatching { LocalDate.parse(s.trim()) }.getOrNull()
}
