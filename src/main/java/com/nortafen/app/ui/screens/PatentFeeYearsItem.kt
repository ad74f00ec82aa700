/*
 * Shows the year-by-year fee plan as one lazy-list item, wrapped in a titled `DetailSection` with
 * horizontal padding. The state holders and year values are passed unchanged to `PlanSection`.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.nortafen.app.data.PatentFee
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.theme.Space

/**
 * 「逐年计划」列表项：以 DetailSection 包裹按年度展开的年费计划。
 */
internal class PatentFeeYearsItem(
    val quotes: List<PatentFee.Quote>,
    val planOpen: MutableState<Boolean>,
    val currentYear: Int,
    val focusYear: Int,
    val pickedYear: MutableState<Int?>,
) {
    @Composable
    fun LazyItemScope.Content() {
            val planState = planOpen
        Column(Modifier.padding(horizontal = Space.md)) {
                // The subtitle counts the quotes; for example, 20 quotes show "20 个年度", and an
                // empty list still renders the section with "0 个年度".
                DetailSection("逐年计划", "${quotes.size} 个年度") {
                    PlanSection(quotes, planState, currentYear, focusYear, pickedYear)
                }
            }
        }
}
