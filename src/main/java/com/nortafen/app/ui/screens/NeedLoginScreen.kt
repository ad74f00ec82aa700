package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 未登录时整页替换的登录提示：顶栏 [title] + 「登录后查看」说明 [desc] + 「去登录」按钮。
 */
@Composable
fun NeedLoginScreen(
    title: String,
    desc: String,
    onOpenLogin: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar(title, onBack)
        // The prompt is centred in the remaining space, with xxl side padding that also limits the
        // button's width.
        Box(Modifier.fillMaxSize().padding(horizontal = Space.xxl), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("请先登录", color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Space.sm))
                Text(desc, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(Space.xl))
                PrimaryButton("去登录", onOpenLogin, Modifier.fillMaxWidth())
            }
        }
    }
}
