/*
 * Renders one lazy-list row with two equal-width tappable cards side by side: the first passes a
 * fixed web address to onOpenWeb, and the second passes the query "AI" to onSearch. The private
 * ActionCard wraps CyCard around padded blue title text.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

internal class AiScreenActionsItem(
    private val onOpenWeb: (String) -> Unit,
    private val onSearch: (String) -> Unit
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // Each card has weight(1f), so the two split the row's width, less the Space.sm gap,
        // evenly. Alignment.Top keeps their top edges level if the titles wrap to different
        // heights.
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.lg).padding(bottom = Space.md),
            horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top
        ) { ActionCard("发布 AI 需求", Modifier.weight(1f)) { onOpenWeb("https://www.app.example/crowd-post.html") }; ActionCard("搜「AI」全部服务", Modifier.weight(1f)) { onSearch("AI") } }
    }
}

// 一张可点的白卡：一行动作文字。
@Composable
private fun ActionCard(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    CyCard(modifier, onClick = onClick) {
        Text(title, style = Type.cardTitle, color = Brand.blue, modifier = Modifier.padding(Space.md))
    }
}
