package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.nortafen.app.data.TmApplicant

// One applicant card per row; edit and delete callbacks are bound to that row's applicant.
@Composable
internal fun LazyItemScope.ApplicantListRowItem(
    rows: List<TmApplicant>,
    index: Int,
    onEdit: (TmApplicant) -> Unit,
    onAskDelete: (TmApplicant) -> Unit,
) {
    // Index must lie within rows or this throws; the callbacks capture the applicant itself, not
    // the index.
    val applicant = rows[index]
    ApplicantCard(
        applicant,
        { onEdit(applicant) },
        { onAskDelete(applicant) },
    )
}
