/*
 * Shows the applicant's company name in a confirmation prompt, an optional error line, and cancel
 * and confirm buttons. Confirm hands this same applicant back to the caller, which owns the
 * deleting and deleteError state.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.TmApplicant
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.theme.Brand

// Delete confirmation section shown as a list item above the applicant rows.
@Composable
internal fun LazyItemScope.ApplicantListDetailItem(
    applicant: TmApplicant,
    deleteError: String?,
    onCancelDelete: () -> Unit,
    deleting: Boolean,
    onConfirmDelete: (TmApplicant) -> Unit,
) {
    DetailSection("删除确认") {
        Text(
            buildString {
                append("确认删除申请人「")
                append(applicant.company)
                append("」？")
            },
            color = Brand.ink,
            fontSize = 13.sp,
        )
        // isNullOrEmpty hides the error line for both null and an empty string.
        if (!deleteError.isNullOrEmpty()) {
            Text(
                deleteError,
                modifier = Modifier.padding(top = 4.dp),
                color = Brand.red,
                fontSize = 11.sp,
            )
        }
        Row {
            // Both buttons are disabled while deleting is true, so neither cancel nor a second
            // confirm can be pressed mid-request.
            TextButton(onClick = onCancelDelete, enabled = !deleting) {
                Text("取消")
            }
            TextButton(onClick = { onConfirmDelete(applicant) }, enabled = !deleting) {
                // The label changes along with the disabled state, so the user can see why the
                // button is inactive.
                Text(if (deleting) "删除中…" else "确认删除")
            }
        }
    }
}
