/*
 * Shows a certificate count in the top bar. It shows nothing when the full list is empty, the
 * plain total when the filter kept every item, and otherwise both the filtered and total counts.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Certificate
import com.nortafen.app.ui.theme.Brand

internal class CertsScreenTopBarCount(
    private val all: List<Certificate>,
    private val rows: List<Certificate>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (all.isNotEmpty()) {
            Text(
                text = (when {
                    // Only the sizes are compared, so 3 of 10 gives 筛出 3 / 共 10 张, while 10 of 10
                    // gives 共 10 张.
                    rows.size != all.size -> "筛出 ${rows.size} / 共 ${all.size}"
                    else -> "共 ${all.size}"
                }) + " 张",
                color = Brand.ink3, fontSize = 12.5.sp,
            )
        }
    }
}
