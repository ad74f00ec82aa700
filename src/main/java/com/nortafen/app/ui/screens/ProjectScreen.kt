/*
 * Shows one project's details, loaded in a single LaunchedEffect keyed on projectId and a retry
 * counter. The detail fetch controls the whole screen: a loading box shows while it runs, and an
 * error box with retry shows if it throws or returns null. Members and links are fetched only
 * after a detail arrives, and their failures are absorbed separately. The body reads detail,
 * members and links, and an invite dialog built from the detail's password opens when showInvite
 * is true. MemberRow draws a single member entry.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Dates
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.ProjectDetail
import com.nortafen.app.data.ProjectMember
import com.nortafen.app.platform.urlEncode
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.QrImage
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 项目详情：概况与基本信息、成员（可出示邀请二维码）、项目链接、版本记录（点开看版本详情）。
 */
@Composable
fun ProjectScreen(projectId: Long, onBack: () -> Unit, onOpenVersion: (versionId: Long) -> Unit) {
    // detail and links are delegated vars read directly below. members, membersErr and showInvite
    // stay as MutableState objects because they are passed as objects to MembersContent.
    var detail by remember { mutableStateOf<ProjectDetail?>(null) }
    var links by remember { mutableStateOf(NortafenApi.ProjectLinks()) }
    val members = remember { mutableStateOf<List<ProjectMember>>(emptyList()) }
    val membersErr = remember { mutableStateOf("") }
    val showInvite = remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Serves only as a LaunchedEffect key: incrementing it reruns the load for the same projectId.
    var retry by remember { mutableStateOf(0) }

    // Members and links load after the detail; their failures stay in their own sections.
    LaunchedEffect(projectId, retry) {
        // Resets on each run so an earlier error does not outlive the retry.
        loading = true; error = ""
        try {
            // The next line checks the state just written: a null result without an exception
            // counts as not found.
            detail = NortafenApi.fetchProjectDetail(projectId)
            if (detail == null) error = "没有找到该项目（可能已删除或权限不足）"
            else {
                // Cleared on each successful detail load. When the members fetch fails, the list
                // keeps its previous value (empty on the first load) and the message goes to
                // membersErr, not to the screen-wide error.
                membersErr.value = ""
                runCatching { NortafenApi.fetchProjectMembers(projectId) }
                    .onSuccess { members.value = it }.onFailure { membersErr.value = it.message ?: "网络异常" }
                // If the links fetch fails, links falls back to the default ProjectLinks(), the
                // value the state starts with, so a links failure never reaches error.
                links = runCatching { NortafenApi.fetchProjectLinks(projectId) }.getOrElse { NortafenApi.ProjectLinks() }
            }
        } catch (e: Exception) {
            error = e.message ?: "网络异常"
        } finally {
            // Runs after success, a null result and an exception alike, so the screen leaves the
            // loading box in every case.
            loading = false
        }
    }

    // Copied into a local val so the smart cast after the d == null check holds inside the
    // branches, which a delegated var would not allow.
    val d = detail
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("项目详情", onBack)
        Box(Modifier.fillMaxSize()) {
            when {
                loading -> LoadingBox()
                // Either condition shows the error box, and its retry lambda increments retry to
                // rerun the effect.
                error.isNotBlank() || d == null -> ErrorBox(error) { retry++ }
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.md)) {
                    DetailSection {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusBadge(d.status, projectStatusColor(d.status))
                            Spacer(Modifier.weight(1f))
                            Text("#${d.id}", color = Brand.ink3, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(d.displayName, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // Progress and the optional rows below appear only when their value is
                        // non-null or non-blank.
                        d.progress?.let { Text("进度 $it%", color = Brand.blue, fontSize = 12.5.sp) }
                    }
                    DetailSection("基本信息") {
                        d.customerCompany?.let { DetailRow("客户", it) }
                        d.productName?.let { DetailRow("产品", it) }
                        d.businessName?.let { DetailRow("关联业务", it) }
                        d.priority?.let { DetailRow("优先级", it) }
                        // Start and end always show, with a dash when Dates.day returns blank.
                        DetailRow("开始", Dates.day(d.startDate).ifBlank { "—" })
                        DetailRow("截止", Dates.day(d.endDate).ifBlank { "—" })
                        d.completedDate?.let { DetailRow("完成", Dates.day(it)) }
                        // Tags are joined with a middle dot, so [A, B] becomes "A · B".
                        if (d.tags.isNotEmpty()) DetailRow("标签", d.tags.joinToString(" · "))
                        if (!d.note.isNullOrBlank()) DetailRow("备注", d.note)
                    }
                    // The count reflects the current members list, so it reads 0 while the list is
                    // empty or failed to load.
                    DetailSection("项目成员", "${members.value.size} 人") { MembersContent(d, membersErr, members, showInvite) }
                    // Pairs each label with its URL and keeps only non-blank ones. With only
                    // subscribe and doc set, two rows show; with none, the section is skipped
                    // entirely.
                    val linkRows = listOf("项目详情" to links.detail, "订阅地址" to links.subscribe, "交付地址" to links.deliver, "项目文档" to links.doc)
                        .filter { it.second.isNotBlank() }
                    if (linkRows.isNotEmpty()) DetailSection("项目链接") {
                        linkRows.forEach { (label, url) ->
                            Row(Modifier.fillMaxWidth().clickable { openUrl(url) }.padding(vertical = 8.dp)) {
                                // The fixed 88dp label column keeps URLs aligned. Each URL is cut
                                // to one line, and tapping the row passes it to openUrl.
                                Text(label, color = Brand.ink3, fontSize = 13.sp, modifier = Modifier.width(88.dp))
                                Text(url, color = Brand.blue, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    // Versions come with the detail rather than from a separate request. Each row
                    // passes its version id to onOpenVersion.
                    DetailSection("版本记录", "${d.versions.size} 个") {
                        if (d.versions.isEmpty()) Text("还没有版本记录", color = Brand.ink3, fontSize = 12.5.sp)
                        d.versions.forEach { v ->
                            Row(Modifier.fillMaxWidth().clickable { onOpenVersion(v.id) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(v.displayVersion, color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                                Spacer(Modifier.width(8.dp))
                                Text(v.note, color = Brand.ink3, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                                Text(Dates.day(v.createdAt), color = Brand.ink3, fontSize = 11.5.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(Space.xl))
                }
            }
        }
    }

    // 邀请成员：出示项目密码与加入二维码（扫码后走 nortafen://join）。
    if (showInvite.value && d != null && !d.password.isNullOrBlank()) {
        // Reached only with a loaded detail and a non-blank password. The password and name pass
        // through urlEncode before going into the join link's query, and the same link is drawn as
        // a 180dp QR code.
        val link = "nortafen://join?pid=${d.id}&pwd=${urlEncode(d.password)}&name=${urlEncode(d.displayName)}"
        // Tapping outside and pressing 关闭 both only reset showInvite.
        AlertDialog(
            onDismissRequest = { showInvite.value = false },
            title = { Text("邀请成员", fontWeight = FontWeight.SemiBold) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    QrImage(link, 180.dp)
                    Spacer(Modifier.height(Space.sm))
                    Text("项目密码：${d.password}", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("对方在「我的项目 → + 加入项目」扫码或输入密码即可加入。", color = Brand.ink3, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { showInvite.value = false }) { Text("关闭") } },
            containerColor = Brand.card,
        )
    }
}

/** 成员行：首字头像 + 名称（自己带「我」）+ 手机号 / 加入日期。 */
@Composable
internal fun MemberRow(m: ProjectMember, index: Int) {
    // Tint alternates by index parity: even indices such as 0 and 2 get blue and odd ones cyan, so
    // neighbouring members differ.
    val tint = if (index % 2 == 0) Brand.blue else Brand.cyan
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).clip(CircleShape).background(tint.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Text(m.initial, color = tint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(m.displayName, color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                // Adds a badge to the entry whose isMe is set.
                if (m.isMe) { Spacer(Modifier.width(6.dp)); StatusBadge("我", Brand.blue) }
            }
            // The subtitle line is omitted when blank, leaving only the name.
            if (m.subtitle.isNotBlank()) Text(m.subtitle, color = Brand.ink3, fontSize = 11.5.sp)
        }
    }
}
