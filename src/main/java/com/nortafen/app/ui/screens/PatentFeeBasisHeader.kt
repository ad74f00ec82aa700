/*
 * Draws a header row with a caption and a chevron, and below it, when expanded, a bulleted list of
 * patent fee rules. The expanded flag lives in the `MutableState` passed in, so the code that owns
 * that state keeps it across recompositions and can also read or reset it. Tapping the row flips
 * the flag, and both the icon and the list read the same value, so they always stay in step.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand

/**
 * 「缴费规则依据」标题行 + 可点展开的规则条目。
 */
internal class PatentFeeBasisHeader(
    val basisOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
            val basisState = basisOpen
            // The whole row is clickable, so tapping the caption toggles the list as well as
            // tapping the chevron.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { basisState.value = !basisState.value },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `weight(1f)` gives the caption all the width the icon leaves free, so a long
                // caption wraps instead of pushing the chevron out of the row.
                Text(
                    "规则版本 2026-10-14 · 国家知识产权局 2024-08-07 收费标准",
                    Modifier.weight(1f),
                    color = Brand.ink3, fontSize = 11.5.sp,
                )
                // The content description follows the state, so a screen reader announces the
                // action that the next tap will perform.
                Icon(
                    if (basisState.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    if (basisState.value) "收起" else "展开",
                    Modifier.size(20.dp), tint = Brand.ink3,
                )
            }
            // The spacer and the rule lines have no wrapping container of their own, so they are
            // laid out by whatever layout the caller places `Content` in.
            if (basisState.value) {
                Spacer(Modifier.height(8.dp))
                // The list is rebuilt on every recomposition while it is open, and each entry is
                // prefixed with a bullet.
                listOf(
                    "年费按自申请日起算的年度计，不按自然年；第 n 年度期满日 = 申请日 + n 年。",
                    "第 2 年度起，年费应在「申请日 + (n-1) 年」前缴纳；第 1 年度随登记手续缴纳。",
                    "滞纳期：截止日起 6 个月内可补缴；滞纳金自截止日当天起按整月计（不足 1 个月按 1 个月计），每满 1 个月加收应缴年费的 5%，最多 6 个月。",
                    "过滞纳期 → 专利权可能终止；恢复权利请求费 1000 元（终止之日起 2 个月内可请求）。",
                    "费减：个人 / 小微企业按 15%、两个及以上主体按 30% 缴纳，限自授权当年起 10 个年度。",
                    "开放许可：实施期间年费减缴 15%，与费减同时符合时取缴费比例更低的一项。",
                ).forEach { line ->
                    Text(
                        "· $line",
                        Modifier.padding(vertical = 2.dp),
                        color = Brand.ink2, fontSize = 11.sp, lineHeight = 17.sp,
                    )
                }
            }
        }
}
