package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Advisor
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.openUrl

@Composable
private fun HeroMetric(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the column, so sizing and placement apply to the
    // value-and-label pair together.
    Column(modifier = modifier) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Spacer(Modifier.height(1.dp))
        // The label uses white at 76% opacity, dimmer than the bold value.
        Text(label, fontSize = 10.sp, color = Color.White.copy(alpha = 0.76f))
    }
}

// Lists the advisor's phone, WeChat, email and company; the section is skipped when all are blank.
@Composable
private fun ContactSection(advisor: Advisor) {
    if (advisor.phone.isBlank() && advisor.weixin.isBlank() && advisor.email.isBlank() && advisor.gongsi.isBlank()) return
    DetailSection(title = "联系方式") {
        Column {
            if (advisor.phone.isNotBlank()) ContactRow("手机 / 电话", advisor.phone, "拨打") {
                // Dials the tel field, not the displayed phone value.
                if (advisor.tel.isNotBlank()) openUrl("tel:${advisor.tel}")
            }
            if (advisor.weixin.isNotBlank()) ContactRow("微信", advisor.weixin, "复制") {
                // WeChat gets a copy action rather than a link; the toast confirms the copy, which
                // otherwise gives no visible feedback.
                SystemUi.copyToClipboard(advisor.weixin, "顾问微信")
                SystemUi.toast("微信已复制")
            }
            if (advisor.email.isNotBlank()) ContactRow("邮箱", advisor.email, "发邮件") {
                openUrl("mailto:${advisor.email}")
            }
            // Company is display-only, so no action label or handler is passed.
            if (advisor.gongsi.isNotBlank()) ContactRow("公司", advisor.gongsi, null, null)
        }
    }
}
