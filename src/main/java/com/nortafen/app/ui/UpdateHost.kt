/*
 * Turns UpdateCenter.state into the update dialogs and maps network failures to readable messages.
 * UpdateHost renders one dialog per state. The Available, Downloading and Ready states share
 * UpdateDialog, which reads its mode from a single percent value. Button and dismiss callbacks
 * call back into UpdateCenter through dismiss, download, install or check. updateErrorMessage
 * turns a Throwable into dialog text by keyword matching.
 */
package com.nortafen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.platform.UpdateInfo
import com.nortafen.app.platform.formatFixed
import com.nortafen.app.platform.formatSizeMb
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import java.util.Locale

/** Maps common network failures to a readable message; other messages pass through. */
fun updateErrorMessage(e: Throwable, fallback: String): String {
    // A null or whitespace-only message becomes empty here, so both cases return the fallback.
    val raw = e.message?.trim().orEmpty()
    if (raw.isEmpty()) return fallback
    // Lowercasing with Locale.ROOT keeps the keyword matching from depending on the device
    // language, since some locales change how letters such as i are cased.
    val lower = raw.lowercase(Locale.ROOT)
    // The branches are checked in order, so a message with several keywords gets the first
    // matching one. For example, "Failed to connect: timeout" yields the timeout text, not the
    // connection text.
    return when {
        lower == "timeout" || "timed out" in lower || "timeout" in lower ->
            "网络超时，请换到信号更好的网络后重试"
        "unable to resolve host" in lower || "unknownhost" in lower || "no address associated" in lower ->
            "网络不可用（域名解析失败），请检查网络后重试"
        "failed to connect" in lower || "connection refused" in lower ||
            "connection reset" in lower || "broken pipe" in lower ->
            "连不上更新服务器，请检查网络后重试"
        else -> raw
    }
}

/**
 * Renders the in-app update dialog based on [UpdateCenter] state.
 */
@Composable
fun UpdateHost() {
    // Binding the state to s lets each branch read that state's own fields, such as info, percent
    // or message.
    when (val s = UpdateCenter.state) {
        UpdateState.Idle -> Unit
        // While checking, the dialog has an empty dismiss handler and no buttons, so the user
        // cannot close it until the state changes.
        UpdateState.Checking -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("检查更新…", fontWeight = FontWeight.SemiBold) },
            text = { Text("正在连接更新服务器", color = Brand.ink2, fontSize = 13.sp) },
            containerColor = Brand.card,
        )
        // Both the button and an outside dismissal go to UpdateCenter.dismiss.
        UpdateState.UpToDate -> AlertDialog(
            onDismissRequest = { UpdateCenter.dismiss() },
            confirmButton = {
                TextButton(onClick = { UpdateCenter.dismiss() }) { Text("好的", color = Brand.ink2) }
            },
            title = { Text("已是最新版本", fontWeight = FontWeight.SemiBold) },
            text = { Text("当前没有可用更新。", color = Brand.ink2, fontSize = 13.sp) },
            containerColor = Brand.card,
        )
        is UpdateState.Available -> UpdateDialog(
            info = s.info,
            percent = -1,
            onDismiss = { UpdateCenter.dismiss() },
            onPrimary = { UpdateCenter.download(s.info) },
        )
        is UpdateState.Downloading -> UpdateDialog(
            info = s.info,
            percent = s.percent,
            onDismiss = {},
            onPrimary = {},
        )
        is UpdateState.Ready -> UpdateDialog(
            info = s.info,
            percent = 100,
            onDismiss = { UpdateCenter.dismiss() },
            onPrimary = { UpdateCenter.install(s.info) },
        )
        is UpdateState.Failed -> AlertDialog(
            onDismissRequest = { UpdateCenter.dismiss() },
            confirmButton = {
                TextButton(onClick = {
                    val info = s.info
                    if (info != null) UpdateCenter.download(info) else checkUpdateManually()
                }) { Text("重试", color = Brand.ink2) }
            },
            dismissButton = {
                TextButton(onClick = { UpdateCenter.dismiss() }) { Text("稍后", color = Brand.ink3) }
            },
            title = { Text("更新失败", fontWeight = FontWeight.SemiBold) },
            text = { Text(s.message, color = Brand.ink2, fontSize = 13.sp) },
            containerColor = Brand.card,
        )
    }
}

@Composable
private fun UpdateDialog(
    info: UpdateInfo,
    percent: Int,
    onDismiss: () -> Unit,
    onPrimary: () -> Unit,
) {
    // Callers encode the mode in percent. A value of -1 is neither downloading nor ready, so it
    // shows the offer. Values 0..99 mean downloading, and 100 or more means ready. For example,
    // percent 57 disables the button, labels it as downloading and fills the bar to 0.57.
    val downloading = percent in 0..99
    val ready = percent >= 100
    // The dialog can be dismissed only when the update is not forced and no download is running.
    // The same condition decides whether the later button exists.
    AlertDialog(
        onDismissRequest = { if (!info.force && !downloading) onDismiss() },
        confirmButton = {
            TextButton(onClick = onPrimary, enabled = !downloading) {
                // The downloading check comes before the ready check, though the two ranges never
                // overlap.
                Text(
                    when {
                        downloading -> "下载中…"
                        ready -> "安装"
                        else -> "立即更新"
                    },
                    color = if (downloading) Brand.ink3 else Brand.blue,
                    fontWeight = FontWeight.Medium,
                )
            }
        },
        dismissButton = if (!info.force && !downloading) {
            { TextButton(onClick = onDismiss) { Text("稍后", color = Brand.ink3) } }
        } else null,
        title = {
            Column {
                // The title switches between a downloading heading and a new-version heading. Both
                // include info.versionName.
                Text(
                    if (downloading) "正在下载 v${info.versionName}" else "发现新版本 v${info.versionName}",
                    fontWeight = FontWeight.SemiBold,
                )
                // Forced updates add a red notice under the title, in addition to removing every
                // way to dismiss the dialog.
                if (info.force) {
                    Spacer(Modifier.height(4.dp))
                    Text("此版本包含重要更新，完成前无法继续使用", color = Brand.red, fontSize = 11.5.sp)
                }
            }
        },
        text = {
            Column {
                // Each changelog line gets a bullet. An empty changelog falls back to one generic
                // sentence. Both paths end with the same small spacer.
                if (info.changelog.isNotEmpty()) {
                    info.changelog.forEach { line ->
                        Row(modifier = Modifier.padding(vertical = 1.dp)) {
                            Text("· ", color = Brand.ink3, fontSize = 13.sp)
                            Text(line, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
                        }
                    }
                    Spacer(Modifier.height(Space.sm))
                } else {
                    Text("本次更新包含体验优化与问题修复。", color = Brand.ink2, fontSize = 13.sp)
                    Spacer(Modifier.height(Space.sm))
                }
                // The size line appears only for a positive sizeBytes, so a size of 0 hides it.
                if (info.sizeBytes > 0) {
                    Text(
                        "安装包 ${formatSizeMb(info.sizeBytes)} · 覆盖安装，登录状态保留",
                        color = Brand.ink3,
                        fontSize = 11.5.sp,
                    )
                }
                // The progress bar and its label appear only in the 0..99 range. The bar clamps
                // its value to 0..100, while the label prints the raw percent.
                if (downloading) {
                    Spacer(Modifier.height(Space.md))
                    LinearProgressIndicator(
                        progress = { percent.coerceIn(0, 100) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Brand.blue,
                        trackColor = Brand.ink3.copy(alpha = 0.15f),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("已下载 $percent%", color = Brand.ink2, fontSize = 12.sp)
                }
            }
        },
        containerColor = Brand.card,
    )
}

/** Starts an update check initiated by the user. */
internal fun checkUpdateManually() {
    // This is called with manual = true. The Failed dialog's retry button also calls it when the
    // failure has no UpdateInfo to download again.
    UpdateCenter.check(manual = true)
}

/**
 * Formats the percent through formatFixed with zero fractional digits and appends a percent sign.
 */
fun percentText(percent: Int): String = formatFixed(percent.toDouble(), 0) + "%"
