/*
 * Draws an advisor's round avatar: a brand-blue circle with the advisor's initial in bold white,
 * and the remote photo laid over it when the advisor has a photo address. The caller sets both the
 * circle's diameter and the initial's font size.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.nortafen.app.data.Advisor
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand

/** 顾问圆形头像：有头像图显示图，没有则品牌蓝底白字显示姓名首字（[Advisor.initial]）。 */
@Composable
internal fun Avatar(advisor: Advisor, size: Dp, fontSize: TextUnit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Brand.blue),
        contentAlignment = Alignment.Center,
    ) {
        // The initial is drawn first, so it shows until the photo arrives and stays if it fails.
        Text(advisor.initial, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold)
        // A blank avatar address skips the image, so only the initial on blue shows. The Box's
        // circle clip also crops the photo to the circle.
        if (advisor.avatar.isNotBlank()) {
            RemoteImage(advisor.avatar, Modifier.fillMaxSize(), contentDescription = advisor.name)
        }
    }
}
