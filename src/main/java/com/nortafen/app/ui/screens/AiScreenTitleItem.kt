/*
 * Draws one heading row whose text is a fixed label, followed by a dot and the product count when
 * the shared list has entries.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.nortafen.app.data.Product
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

internal class AiScreenTitleItem(
    private val products: MutableState<List<Product>>
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.sm), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Reading products.value here makes the title recompose when the list changes. Three
            // products give the suffix " · 3", and an empty list gives no suffix rather than " ·
            // 0".
            Text("AI 相关服务" + if (products.value.isNotEmpty()) " · ${products.value.size}" else "", color = Brand.ink, style = Type.section, modifier = Modifier.weight(1f))
        }
    }
}
