/*
 * Renders the "方案包含" section title as a lazy-list item, with the number of the detail's points as
 * its trailing text.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.nortafen.app.data.SolutionDetail
import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.theme.Space

/** 方案详情页：方案包含项数的分节标题 */
internal class SolutionDetailPoints(private val detail: SolutionDetail) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // For example, three points give "3 项", and an empty list gives "0 项".
        SectionTitle("方案包含", "${detail.points.size} 项", modifier = Modifier.padding(horizontal = Space.lg, vertical = Space.sm))
    }
}
