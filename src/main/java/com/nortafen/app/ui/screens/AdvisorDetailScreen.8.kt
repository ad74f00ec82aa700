package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Advisor
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

// Card row for another advisor: avatar, name, and title/company line.
@Composable
private fun OtherAdvisorRow(advisor: Advisor, onClick: () -> Unit) {
    // The bottom padding spaces stacked rows.
    CyCard(Modifier
        .fillMaxWidth()
        .padding(bottom = Space.sm), onClick = onClick) {
        Row(Modifier.padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            Avatar(advisor, size = 42.dp, fontSize = 16.sp)
            Spacer(Modifier.width(Space.md))
            // Weight 1 gives the text column only the width left after the avatar and the trailing
            // link, so long names ellipsize instead of pushing the link off the card.
            Column(Modifier.weight(1f)) {
                Text(advisor.name, color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(1.dp))
                // A blank zhiwei falls back to the default title, and the " · " separator is added
                // only when gongsi is non-blank, so the line never ends in a dangling dot.
                Text(advisor.zhiwei.ifBlank { "服务顾问" } + (if (advisor.gongsi.isNotBlank()) " · " + advisor.gongsi else ""),
                    color = Brand.ink3, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text("看简介 →", color = Brand.blue, fontSize = 12.sp)
        }
    }
}
