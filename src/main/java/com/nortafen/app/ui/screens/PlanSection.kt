/*
 * Draws the yearly fee plan as a tappable header that flips the shared planOpen flag, followed by
 * rows of quotes. When collapsed, only the current-year and focus-year rows show, plus a link that
 * expands the plan. When expanded, every quote shows along with a note on late fees. Tapping any
 * row stores its year in pickedYear, and focusYear marks which row is highlighted.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.PatentFee
import com.nortafen.app.ui.theme.Brand

@Composable
internal fun PlanSection(
    quotes: List<PatentFee.Quote>,
    planOpen: MutableState<Boolean>,
    currentYear: Int,
    focusYear: Int,
    pickedYear: MutableState<Int?>
) {
    // The whole row acts as the toggle. One tap flips planOpen, and the hint text and the expand
    // or collapse icon below both read that same flag.
    Row(
        Modifier.fillMaxWidth().clickable { planOpen.value = !planOpen.value }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (planOpen.value) "点任一年度即切换上方试算结果"
            else "第 1 年度随登记手续缴纳；第 2 年度起按「申请日 + 上一年度数」截止",
            modifier = Modifier.weight(1f), color = Brand.ink3, fontSize = 11.5.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
        Icon(
            if (planOpen.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            if (planOpen.value) "收起" else "展开",
            modifier = Modifier.size(20.dp), tint = Brand.ink3
        )
    }
    Spacer(Modifier.height(8.dp))
    // Rows are picked by list position, not by q.year: index i counts as year i + 1. For example,
    // currentYear 3 and focusYear 5 keep indices 2 and 4. Equal years give one row, and years
    // outside the list give none.
    val visibleQuotes = if (planOpen.value) quotes
    else quotes.filterIndexed { i, _ -> i + 1 == currentYear || i + 1 == focusYear }
    visibleQuotes.forEach { q ->
        PlanRow(q, currentYear, q.year == focusYear, onClick = { pickedYear.value = q.year })
    }
    // The link appears only while collapsed and only when there are at least two quotes, so an
    // empty or one-quote plan gets no link.
    if (!planOpen.value && quotes.size > 1) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = "再看全部 ${quotes.size} 个年度 →",
            modifier = Modifier.fillMaxWidth().clickable { planOpen.value = true }
                .padding(vertical = 12.dp),
            color = Brand.blue, fontSize = 12.sp, textAlign = TextAlign.Center
        )
    }
    // The late-fee note belongs to the expanded view only, taking the place of the expand link
    // shown when collapsed.
    if (planOpen.value) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = "本期金额为含滞纳金的应缴合计；其余年度为年费本身（滞纳金按该年度截止日另计）。",
            color = Brand.ink3, fontSize = 10.sp, lineHeight = 15.sp
        )
    }
}
