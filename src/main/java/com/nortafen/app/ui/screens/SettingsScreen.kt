/*
 * Builds the settings-and-about screen as a fixed top bar over a scrolling column of three grouped
 * sections made of tappable rows. Back, feedback, privacy, agreement and deletion taps only invoke
 * the lambdas the caller passes in, so navigation lives outside this screen. The contact row calls
 * SystemUi and the update row calls UpdateCenter directly. SettingRow draws every row, and Divider
 * separates neighbouring rows within a section.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.platform.AppInfo
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.UpdateCenter
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 设置与关于：意见反馈、客服联系、隐私 / 协议 / 账号注销入口，以及版本号与检查更新。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenDeletion: () -> Unit,
    onOpenFeedback: () -> Unit = {},
) {
    // 读取应用版本号，为空时显示 "-"
    val versionName = remember { AppInfo.versionName.ifBlank { "-" } }
    Column(
        modifier = Modifier.fillMaxSize().diffuseBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CyTopBar("设置与关于", onBack)
        // The top bar sits outside this inner column, so only the sections scroll while the bar
        // stays in place.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DetailSection("帮助与反馈") {
                // onOpenFeedback defaults to an empty lambda, so without a caller-supplied handler
                // this row accepts taps but does nothing.
                SettingRow("意见反馈", "功能建议、用不顺手的地方，都可以直接说", onClick = onOpenFeedback)
                Divider()
                // The tel: URI goes to SystemUi.openExternal inside try/catch; any Exception it
                // throws is swallowed, so a failed open leaves the screen unchanged.
                val onContact = { try { SystemUi.openExternal("tel:075500000000") } catch (_: Exception) { } }
                SettingRow("联系客服", "0755-00000000", onClick = onContact)
            }
            DetailSection("隐私与协议") {
                SettingRow("隐私政策", "我们如何处理你的个人信息", onClick = onOpenPrivacy)
                Divider()
                SettingRow("用户服务协议", "使用本应用的服务条款", onClick = onOpenAgreement)
                Divider()
                // danger = true only switches the title colour to Brand.red; the deletion flow
                // itself is whatever onOpenDeletion does.
                SettingRow("账号注销", "删除个人信息并停用账号（不可恢复）", onClick = onOpenDeletion, danger = true)
            }
            DetailSection("关于") {
                // The version row gets an empty click handler, so it stays clickable and shows the
                // chevron but performs no action.
                SettingRow("当前版本", "示例应用 v$versionName", onClick = {})
                Divider()
                SettingRow("检查更新", "冷启动每日自动检查，也可在这里手动检查", onClick = { UpdateCenter.check(manual = true) })
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun SettingRow(title: String, subtitle: String, onClick: () -> Unit, danger: Boolean = false) {
    // clickable comes before padding, so the padded area is part of the tap target too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text column all width left after the chevron, so long subtitles
        // wrap rather than push the chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (danger) Brand.red else Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 17.sp)
        }
        Text("›", color = Brand.ink3, fontSize = 18.sp)
    }
}

@Composable
private fun Divider() {
    // Separators use Brand.line at 70% opacity.
    HorizontalDivider(color = Brand.line.copy(alpha = .7f))
}
