/*
 * Shows the next due quote as a padded card in a lazy list, with the days left until its due date.
 * Tapping the card writes that quote's year into the shared pickedYear state.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.nortafen.app.data.PatentFee
import com.nortafen.app.platform.daysBetween
import com.nortafen.app.ui.theme.Space

import kotlinx.datetime.LocalDate

@Composable
internal fun LazyItemScope.NextDueItem(
    nextQuote: PatentFee.Quote,
    today: LocalDate,
    pickedYear: MutableState<Int?>
) {
    Column(Modifier.padding(horizontal = Space.md)) {
        // daysLeft is null when the quote has no dueDate. Otherwise the string is parsed as an ISO
        // date, and a malformed string throws here.
        val daysLeft = nextQuote.dueDate
            ?.let { d -> daysBetween(today, LocalDate.parse(d)) }
        NextDueCard(nextQuote, daysLeft) { pickedYear.value = nextQuote.year }
    }
}
