/*
 * Loads the signed-in user's demands that have produced solutions, shows them as cards and lets
 * the user turn any one of them into a share link. `fetchMySolutionDemands` fills `rows` inside a
 * `LaunchedEffect` keyed on `retry`, and the `loading` and `error` flags decide whether a spinner,
 * an error box, an empty hint or the list is drawn. Pressing a card's share button calls
 * `createSolutionShareLink`, with `busyId` allowing one request at a time. A non-blank result is
 * wrapped into `shareTarget`, and while that is non-null a `ShareSheet` is drawn over the screen
 * until it is dismissed.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.DemandStatus
import com.nortafen.app.data.MySolutionDemand
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.launch

/**
 * 「方案分享」页：列出我的已产出方案的需求。
 * 点「生成分享链接」调 createSolutionShareLink，成功后弹分享 sheet。
 */
@Composable
fun SolutionShareScreen(
    onBack: () -> Unit,
    onOpenDemand: (Long) -> Unit
) {
    var rows by remember { mutableStateOf<List<MySolutionDemand>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Counter used only as the effect key; `ErrorBox` increments it, which restarts the load.
    var retry by remember { mutableStateOf(0) }
    var shareTarget by remember { mutableStateOf<SharePayload?>(null) }
    // Id of the demand whose link is being created; null means no request is running.
    var busyId by remember { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever `retry` changes. `rows` is not cleared first,
    // so after a failed reload the old list stays in state while the error branch hides it.
    LaunchedEffect(retry) {
        loading = true; error = ""
        // A thrown exception's message becomes the error text; when the message is null the fixed
        // fallback is used instead.
        try { rows = NortafenApi.fetchMySolutionDemands() }
        catch (e: Exception) { error = e.message ?: "加载失败" }
        finally { loading = false }
    }

    Column(modifier = Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("方案分享", onBack)
        Box(modifier = Modifier.fillMaxSize()) {
            // Copied to a local because a delegated `var` cannot be smart-cast; the `else` branch
            // relies on `list` being non-null and non-empty.
            val list = rows
            // Branch order matters: loading wins over error, and error wins over data. A null list
            // (nothing loaded) and an empty list both show the empty hint.
            when {
                loading -> LoadingBox()
                error.isNotBlank() -> ErrorBox(error) { retry++ }
                list.isNullOrEmpty() -> Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(48.dp))
                    Text("还没有可分方案的需求", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "需求生成方案后会自动出现在这里；也可以直接进「我的需求」查看。",
                        color = Brand.ink3, fontSize = 12.5.sp,
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        Text(
                            "选一条已产出方案的需求，生成分享链接；朋友打开可先看方案摘要。",
                            color = Brand.ink3, fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                        )
                    }
                    // Rows are keyed by demand id, so ids must be unique within the list because
                    // `LazyColumn` rejects duplicate keys.
                    items(count = list.size, key = { list[it].id }) { i ->
                        val d = list[i]
                        DetailSection {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                StatusBadge(
                                    text = DemandStatus.label(d.status),
                                    color = DemandStatus.color(d.status),
                                )
                                Spacer(Modifier.weight(1f))
                                Text("#${d.id}", color = Brand.ink3, fontSize = 11.sp)
                            }
                            Spacer(Modifier.height(6.dp))
                            // A blank title falls back to the id; for example, id 42 shows as "需求
                            // #42".
                            Text(
                                d.title.ifBlank { "需求 #${d.id}" },
                                color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            )
                            Spacer(Modifier.height(10.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Only the row whose id equals `busyId` shows the in-progress
                                // label. Other rows still look active, but their clicks return
                                // early while `busyId` is set.
                                PrimaryButton(
                                    text = if (busyId == d.id) "生成中…" else "生成分享链接",
                                    onClick = {
                                        // 同一时间只允许生成一条
                                        if (busyId != null) return@PrimaryButton
                                        busyId = d.id
                                        scope.launch {
                                            // Suspends in the screen's composition scope and
                                            // returns the share id, or null or blank when nothing
                                            // was created.
                                            val eid = NortafenApi.createSolutionShareLink(d.id)
                                            // Cleared before the result is checked, so both
                                            // success and failure let the next click through.
                                            busyId = null
                                            if (!eid.isNullOrBlank()) {
                                                // Built from the raw title, which may be blank, and
                                                // the returned id; setting `shareTarget` makes the
                                                // sheet below appear.
                                                shareTarget = SharePayloads.demandShare(d.id, d.title, eid)
                                            } else {
                                                SystemUi.toast(
                                                    "生成失败，请稍后重试（仅能分享自己发布的需求）"
                                                )
                                            }
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                                // Navigation is handed to the caller with the demand id and does
                                // not depend on `busyId`.
                                PrimaryButton(
                                    text = "查看需求",
                                    onClick = { onOpenDemand(d.id) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    // Adds extra space after the last card on top of the 12 dp content padding.
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
    }

    // Drawn after the `Column`, so the sheet appears over whichever state is showing. Dismissing
    // it sets `shareTarget` back to null, which removes the sheet.
    shareTarget?.let { payload ->
        ShareSheet(payload = payload, onDismiss = { shareTarget = null })
    }
}
