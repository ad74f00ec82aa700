/*
 * Draws the footer button under the case list that asks for the next page by setting loadingMore
 * to true. This function never clears loadingMore and never sets done. Both flags are only read
 * here.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

/** 加载更多按钮，全部加载完毕后不再显示。 */
@Composable
private fun CasesLoadingFooter(done: MutableState<Boolean>, loadingMore: MutableState<Boolean>) {
    // Once done is true the footer draws nothing, so no further loads can be requested from it.
    if (done.value) return
    // The click only raises loadingMore when it is false, so taps during a running load leave the
    // flag as it is.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Space.lg)
            .height(44.dp)
            .clip(RoundedCornerShape(Radius.md))
            .background(Color.White)
            .clickable { if (!loadingMore.value) loadingMore.value = true },
        contentAlignment = Alignment.Center,
    ) {
        // The label follows loadingMore, showing the loading text while the flag is true.
        Text(
            text = if (loadingMore.value) "加载中…" else "加载更多",
            color = Brand.blue,
            fontSize = 13.sp,
        )
    }
}
