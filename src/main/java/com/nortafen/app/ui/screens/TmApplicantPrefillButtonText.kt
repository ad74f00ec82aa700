package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand

// Label of the prefill button; switches to a loading text while the profile is being read.
@Composable
internal fun RowScope.TmApplicantPrefillButtonText(prefillBusy: MutableState<Boolean>) {
    // Reading prefillBusy.value here recomposes the label whenever the flag changes, so it returns
    // to the idle text once busy is cleared.
    Text(
        (if (prefillBusy.value) "读取中…" else "从实名档案带入"),
        color = Brand.blue,
        fontSize = 12.5.sp,
    )
}
