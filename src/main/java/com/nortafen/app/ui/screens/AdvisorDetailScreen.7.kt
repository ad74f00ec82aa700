package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.AdvisorPost
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Clickable row: cover image, title with optional summary, and a trailing date.
@Composable
private fun ContentRow(
    cover: String,
    title: String,
    summary: String,
    date: String,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the vertical padding is part of the touch target and
    // ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 74x56 size keeps every row the same height whatever the source image
        // dimensions.
        RemoteImage(
            url = cover,
            contentDescription = title,
            modifier = Modifier
                .size(width = 74.dp, height = 56.dp)
                .clip(RoundedCornerShape(Radius.xs)),
            placeholder = "无图",
        )
        Spacer(Modifier.width(Space.sm))
        // Weight lets the text column take only the width left after the fixed image and the date,
        // so a long title ellipsizes instead of pushing the date off the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Brand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The spacer sits inside the check so title-only rows get no trailing 2dp gap.
            if (summary.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    summary,
                    color = Brand.ink3,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        Spacer(Modifier.width(Space.sm))
        Text(
            date,
            color = Brand.blue,
            fontSize = 11.5.sp,
        )
    }
}

// Post entry: title with optional date on one line, optional summary below.
@Composable
private fun PostRow(post: AdvisorPost) {
    Column(Modifier.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight here keeps the date at its natural width while the title shrinks and
            // ellipsizes.
            Text(
                post.displayTitle,
                color = Brand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // Without a date, no spacer is added, so the title reaches the row's end.
            if (post.date.isNotBlank()) {
                Spacer(Modifier.width(Space.sm))
                Text(post.date, color = Brand.ink3, fontSize = 10.5.sp)
            }
        }
        if (post.summary.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                post.summary,
                color = Brand.ink3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
