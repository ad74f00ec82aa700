/*
 * Shows one certificate's detail page. CertDetailScreen loads the workspace through WorkspaceCache
 * each time the id changes, finds the certificate with that id, and then shows a loading, error,
 * not-found or body state. CertDetailBody lays out a preview image, a card of badges and InfoLine
 * rows, and a file card. The file card's buttons pass a chosen URL to the onOpenUrl callback,
 * which the screen wires to openUrl. certStatusColor maps a status string to a badge color by
 * substring, and because it is internal, other code in the module can call it.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Certificate
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 资质详情。
 *
 * 大预览图、基本信息（编号 / 分类 / 状态 / 发证 / 到期 / 机构 / 异常说明）、
 * "打开 / 下载证书"按钮、以及可单独打开的「其他附件」列表。
 * 资质证书从已加载的工作区里按 id 取；没有证书文件时显示"联系客服"，
 * 不让人徒劳地点下载。
 */
@Composable
fun CertDetailScreen(id: Long, onBack: () -> Unit) {
    // The screen state lives in remember. ws keeps the last loaded workspace, and err is an empty
    // string when nothing has failed.
    var ws by remember { mutableStateOf<Workspace?>(null) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }

    // Keying on id reruns the load whenever the screen is shown for another certificate. Resetting
    // loading and err first hides the previous result until the new one arrives.
    LaunchedEffect(id) {
        loading = true; err = ""
        try { ws = WorkspaceCache.get() }
        catch (e: Exception) { err = e.message ?: "网络异常" }
        finally { loading = false }
    }

    // This is null both while ws is still null and when no certificate matches the id.
    val cert = ws?.certificates?.firstOrNull { it.id == id }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("资质详情", onBack)
        Box(Modifier.fillMaxSize()) {
            // The branch order matters. Because loading and err are checked first, the not-found
            // message only appears after a load has finished without error.
            when {
                loading -> LoadingBox()
                err.isNotBlank() -> ErrorBox(err)
                cert == null -> ErrorBox("没有找到该资质（可能已删除或权限不足）")
                else -> CertDetailBody(cert) { url -> openUrl(url) }
            }
        }
    }
}

/**
 * Renders a certificate whose lookup has succeeded. Every URL it opens goes through onOpenUrl, so
 * the body itself never starts navigation.
 */
@Composable
private fun CertDetailBody(c: Certificate, onOpenUrl: (String?) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)
    ) {
        // 大预览
        RemoteImage(
            url = c.previewUrl,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
            placeholder = "无预览图"
        )
        Spacer(Modifier.height(12.dp))

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface).padding(16.dp)
        ) {
            // 头部：状态徽标
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank category falls back to the generic label so the first badge is never
                // empty.
                StatusBadge(c.category.ifBlank { "资质" }, Brand.blue)
                Spacer(Modifier.width(6.dp))
                if (c.status.isNotBlank()) StatusBadge(c.status, certStatusColor(c.status))
                // daysToExpire picks at most one expiry badge. For example, -3 shows the red
                // expired badge, 30 shows "30 天后到期" in orange, 120 shows nothing, and null shows
                // nothing.
                val days = c.daysToExpire
                if (days != null && days < 0) {
                    Spacer(Modifier.width(6.dp)); StatusBadge("已过期", Brand.red)
                } else if (days != null && days <= 90) {
                    Spacer(Modifier.width(6.dp)); StatusBadge("${days} 天后到期", Brand.orange)
                }
                if (c.abnormal) {
                    Spacer(Modifier.width(6.dp)); StatusBadge("有异常", Brand.orange)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(c.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))

            InfoLine("证书号", c.no.ifBlank { "—" })
            InfoLine("分类", c.category.ifBlank { "—" })
            InfoLine("发证日期", Dates.day(c.issueDate).ifBlank { "—" })
            InfoLine("到期日期", Dates.day(c.expireDate).ifBlank { "—" })
            // Only a null issuer becomes the dash. A blank issuer string is shown as it is.
            InfoLine("发证机关", c.issuer ?: "—")
            InfoLine("证书状态", c.status.ifBlank { "—" })
            // This row depends on abnormalTypes, while the badge above depends on the abnormal
            // flag, so the two are computed independently.
            InfoLine("异常标记", if (c.abnormalTypes.isNullOrBlank()) "正常" else "有异常（${c.abnormalTypes}）")
            if (!c.abnormalNote.isNullOrBlank()) InfoLine("异常说明", c.abnormalNote)
            InfoLine("登记时间", Dates.dayTime(c.createdAt).ifBlank { "—" })
        }
        Spacer(Modifier.height(10.dp))

        // 文件区：打开 / 下载
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface).padding(16.dp)
        ) {
            Text("证书文件", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // hasFile controls the whole file area. When it is true, the open button still appears
            // only if fileUrl or fileLink holds text.
            if (!c.hasFile) {
                // 没绑文件不报错，只是说明；不让人去点一个不存在的下载
                Text(
                    "这张资质还没有上传证书文件。如需电子件，可联系客服 400-000-0000。",
                    color = Brand.ink3, fontSize = 13.sp, lineHeight = 20.sp
                )
            } else {
                val url = c.fileUrl
                if (!url.isNullOrBlank() || !c.fileLink.isNullOrBlank()) {
                    GhostButton(
                        text = "打开 / 下载证书",
                        // 空白的 fileUrl 视同没有，退回 fileLink
                        onClick = { onOpenUrl(c.fileUrl?.takeIf { it.isNotBlank() } ?: c.fileLink) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // 其他附件（每个都能单独打开）
                c.attachments.forEach { a ->
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = Brand.line)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            a.name.ifBlank { "附件 #${a.id}" },
                            fontSize = 13.5.sp, modifier = Modifier.weight(1f)
                        )
                        // A blank name falls back to the attachment id, so a row is never left
                        // unlabeled. If both fileUrl and link are missing, null is passed on to
                        // onOpenUrl.
                        Text(
                            "打开 →",
                            color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(start = 10.dp).clickable {
                                // A null or blank fileUrl is treated as absent and falls back to
                                // link.
                                onOpenUrl(a.fileUrl?.takeIf { it.isNotBlank() } ?: a.link)
                            }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Lays out one label and value pair, pushed to opposite edges. Top alignment keeps the label level
 * with the first line when the value wraps.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = Brand.ink3, fontSize = 13.sp)
        Text(value, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** 资质证书状态 → 颜色：有效绿、待续 / 将到期橙、失效类红，其余中性灰。 */
internal fun certStatusColor(status: String): androidx.compose.ui.graphics.Color = when {
    // The checks run in order and the first match wins. For example, "待续" turns orange. A status
    // containing both "续" and "过期" also turns orange, because the orange check comes before the
    // red one.
    status.contains("有效") -> Brand.green
    status.contains("续") || status.contains("到期") -> Brand.orange
    status.contains("过期") || status.contains("失效") || status.contains("注销") || status.contains("吊销") -> Brand.red
    else -> Brand.ink2
}
