/*
 * Shows a small, centered, muted label with the number of passed rows. An empty list reads as
 * zero, and duplicate rows each count.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.IpRight
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

/**
 * The label uses rows.size directly, so three rows render as 共 3 件.
 */
@Composable
internal fun IpCountLabelItem(rows: List<IpRight>) {
    // —— 「— 共 X 件 —」居中计数标签 ——
    Text("— 共 ${rows.size} 件 —", Modifier.fillMaxWidth().padding(vertical = Space.lg), color = Brand.ink3, fontSize = 12.sp,
        textAlign = TextAlign.Center)
}
