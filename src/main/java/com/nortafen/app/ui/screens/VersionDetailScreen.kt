/*
 * Shows one version record of a project, read-only. A LaunchedEffect keyed on both ids and a retry
 * counter fetches the whole project detail through NortafenApi.fetchProjectDetail, and the version
 * is then looked up by id in that detail's versions list. The loading, error and detail state held
 * in remember decides whether the body shows a loader, the content or an error box. The error
 * box's retry action increments the counter, which restarts the effect. VersionHead draws the
 * header card from the same detail and version pair.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.ProjectDetail
import com.nortafen.app.data.ProjectVersion
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.theme.Brand

import java.util.concurrent.CancellationException

/**
 * Read-only detail for one version; loads the project detail to find the version record.
 */
@Composable
fun VersionDetailScreen(projectId: Long, versionId: Long, onBack: () -> Unit) {
    var detail by remember { mutableStateOf<ProjectDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // The counter is used only as an effect key, so incrementing it reloads even when both ids are
    // unchanged.
    var retry by remember { mutableStateOf(0) }
    // Non-null only while the share sheet is open; dismissing the sheet sets it back to null.
    var sharePayload by remember { mutableStateOf<SharePayload?>(null) }

    LaunchedEffect(projectId, versionId, retry) {
        // Clears any earlier error so the branch chosen below reflects only this attempt.
        loading = true; error = ""
        try {
            val d = NortafenApi.fetchProjectDetail(projectId)
            // Stored even when the version is absent, so the content branch stays blocked by the
            // error and by the null version.
            detail = d
            if (d == null) error = "没有找到该项目（可能已删除或权限不足）"
            else if (d.versions.none { it.id == versionId }) error = "没有找到该版本记录（可能已删除或权限不足）"
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect, when a key changes or the screen leaves
            // composition, is not shown as a load error.
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed network-error text.
            error = e.message ?: "网络异常"
        } finally {
            // Runs on success, failure and cancellation alike, so the loader can never stay stuck
            // on.
            loading = false
        }
    }

    val d = detail
    // Re-derived on every recomposition and null until the detail holds a version with this id.
    val v = d?.versions?.firstOrNull { it.id == versionId }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar(
            title = "版本详情",
            onBack = onBack,
            actions = {
                if (v != null) {
                    Text("分享", color = Brand.blue, fontSize = 13.sp,
                        modifier = Modifier.clickable {
                            // The project id comes from the loaded detail when it is present,
                            // otherwise from the screen argument.
                            sharePayload = SharePayloads.version(detail?.displayName.orEmpty(), detail?.id ?: projectId, v.displayVersion, Dates.dayTime(v.createdAt), v.note)
                        }.padding(horizontal = 12.dp, vertical = 8.dp))
                }
            },
        )
        sharePayload?.let { payload ->
            ShareSheet(
                payload,
                onDismiss = { sharePayload = null },
            )
        }

        // weight(1f) gives this box all the height left below the top bar.
        Box(Modifier.weight(1f)) {
            // Example: a retry after "version not found" leaves the old detail in place while
            // loading. The first branch fails because d is non-null, and the second fails because
            // v is null. The else branch then shows the fallback text.
            when {
                // The loader appears only while no detail has been loaded yet.
                loading && d == null -> LoadingBox()
                // Content needs a blank error plus both the detail and the matching version.
                error.isBlank() && d != null && v != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp)) {
                    VersionHead(d, v)
                    DetailSection("更新内容") {
                        // A blank note shows a fixed placeholder instead of empty text.
                        if (v.note.isBlank()) {
                            Text("本次版本没有填写更新说明。", color = Brand.ink3, fontSize = 13.sp)
                        } else {
                            Text(v.note, color = Brand.ink, fontSize = 14.sp, lineHeight = 23.sp)
                        }
                    }
                    DetailSection("记录信息") {
                        DetailRow("所属项目", d.displayName)
                        DetailRow("版本号", v.displayVersion)
                        DetailRow("发布时间", Dates.dayTime(v.createdAt))
                        DetailRow("记录编号", "#${v.id}")
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("版本记录由青禾科技服务顾问发布；需要调整内容或排期，直接在本项目服务群里说。",
                        color = Brand.ink3, fontSize = 12.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                    Spacer(Modifier.height(20.dp))
                }
                else -> ErrorBox(error.ifBlank { "加载失败" }) { retry++ }
            }
        }
    }
}

/**
 * Header card showing the version string, a badge, the project name and the release time.
 */
@Composable
private fun VersionHead(d: ProjectDetail, v: ProjectVersion) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
            .clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(v.displayVersion, color = Brand.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Box(
                Modifier.clip(RoundedCornerShape(999.dp)).background(Brand.blue.copy(alpha = 0.1f)).padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text("版本记录", color = Brand.blue, fontSize = 11.sp) }
        }
        Spacer(Modifier.height(10.dp))
        Text(d.displayName, color = Brand.ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(3.dp))
        // A blank formatted date is shown as a dash.
        Text("发布时间：${Dates.dayTime(v.createdAt).ifBlank { "—" }}", color = Brand.ink3, fontSize = 12.sp)
    }
}
