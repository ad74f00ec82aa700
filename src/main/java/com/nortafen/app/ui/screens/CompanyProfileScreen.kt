/*
 * Shows the signed-in user's enterprise profile, the login account and the list of enterprises
 * bound to it, and lets the user switch which enterprise is current. A LaunchedEffect keyed on a
 * reload counter and the account id loads the workspace through WorkspaceCache and then the
 * enterprise list. Any failure lands in one error string, and the retry box clears it by bumping
 * the counter. Switching runs switchToEnterprise in the screen's coroutine scope with the
 * enterprise list, workspace, error and in-progress id states. While one switch runs, the other
 * switch buttons are disabled.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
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
import com.nortafen.app.data.Session
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * 企业账户与档案：当前企业档案与实名状态、账号信息、已绑定的企业（可切换当前归属）、新增绑定企业。
 */
@Composable
fun CompanyProfileScreen(
    onBack: () -> Unit,
    onOpenRealnameVerify: () -> Unit,
    onOpenRealnameVerifyAdd: () -> Unit,
) {
    // Read on each composition. The effect below is keyed on its id, so logging in or out reloads
    // the screen.
    val account = Session.account()
    val scope = rememberCoroutineScope()
    val ws = remember { mutableStateOf<Workspace?>(null) }
    val enterprises = remember { mutableStateOf<List<NortafenApi.Enterprise>>(emptyList()) }
    val switchErr = remember { mutableStateOf("") }
    // Holds the profileId of the enterprise being switched, or null when idle. A non-null value
    // disables every other switch button.
    val switchingId = remember { mutableStateOf<Long?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var reloadKey by remember { mutableStateOf(0) }

    LaunchedEffect(reloadKey, account?.id) {
        // With no account the load is skipped, and the empty state shows instead of a spinner.
        if (account == null) { loading = false; return@LaunchedEffect }
        loading = true; error = ""
        try {
            // Passes true only after the error box's retry has bumped reloadKey, and false on the
            // first load.
            ws.value = WorkspaceCache.get(reloadKey > 0)
            enterprises.value = NortafenApi.fetchEnterprises()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error = e.message ?: "加载失败"
        } finally { loading = false }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("企业账户与档案", onBack)
        Box(Modifier.weight(1f)) {
            // The account check comes first, so a logged-out user never sees the spinner or an
            // error.
            when {
                account == null -> EmptyBox("登录后查看企业档案", "企业档案、实名认证与企业归属都绑定在你的账号上。")
                loading -> LoadingBox()
                error.isNotBlank() -> ErrorBox(error) { reloadKey++ }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.lg, vertical = Space.sm),
                ) {
                    val p = ws.value?.profile
                    DetailSection("当前企业") {
                        if (p == null) {
                            Text("还没有企业档案。完成实名认证后会为你建档并绑定到当前账号。", color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
                        } else {
                            StatusBadge(if (p.verified) "实名已认证" else "未实名认证", if (p.verified) Brand.green else Brand.orange)
                            Spacer(Modifier.height(Space.sm))
                            // Null and blank values both print as —.
                            DetailRow("企业名称", p.company?.ifBlank { null } ?: "—")
                            DetailRow("税号", p.taxNo?.ifBlank { null } ?: "—")
                            DetailRow("申请人类型", p.applicantType?.ifBlank { null } ?: "—")
                            // The +86 prefix is dropped for display, so a phone of just +86 ends
                            // up as —.
                            DetailRow("联系电话", p.phone?.removePrefix("+86")?.ifBlank { null } ?: "—")
                            DetailRow("档案编号", "#${p.id}")
                        }
                        // The verify button shows both when there is no profile yet and when the
                        // profile is not verified.
                        if (p == null || !p.verified) {
                            Spacer(Modifier.height(Space.md))
                            PrimaryButton("去实名认证", onClick = onOpenRealnameVerify, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    DetailSection("登录账号") {
                        DetailRow("账号", account.displayName)
                        DetailRow("手机号", account.prettyPhone ?: "未绑定")
                        account.email?.let { DetailRow("邮箱", it) }
                    }
                    // The section's trailing text counts the bound enterprises, for example 3 家,
                    // and is left off when there are none.
                    DetailSection("企业归属", if (enterprises.value.isEmpty()) null else "${enterprises.value.size} 家") {
                        if (enterprises.value.isEmpty()) {
                            Text("还没有绑定企业。", color = Brand.ink3, fontSize = 12.5.sp)
                        }
                        // A divider goes before each row except the first.
                        enterprises.value.forEachIndexed { i, ent ->
                            if (i > 0) HorizontalDivider(color = Brand.line.copy(alpha = .7f))
                            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(ent.name, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.height(2.dp))
                                    Text(if (ent.verified) "已实名" else "未实名", color = if (ent.verified) Brand.green else Brand.ink3, fontSize = 11.5.sp)
                                }
                                Spacer(Modifier.width(Space.sm))
                                // The current enterprise gets a badge and the one being switched
                                // shows 切换中…. Every other enterprise gets a switch button that
                                // stays disabled while any switch runs. Clicking it clears the
                                // previous error and records the id before launching the switch.
                                when {
                                    ent.isCurrent -> StatusBadge("当前", Brand.blue)
                                    switchingId.value == ent.profileId -> Text("切换中…", color = Brand.ink3, fontSize = 12.5.sp)
                                    else -> GhostButton(
                                        "切换",
                                        onClick = {
                                            switchErr.value = ""; switchingId.value = ent.profileId
                                            scope.launch { switchToEnterprise(ent, enterprises, ws, switchErr, switchingId) }
                                        },
                                        enabled = switchingId.value == null,
                                    )
                                }
                            }
                        }
                        // An error from a failed switch shows under the list without replacing the
                        // loaded content.
                        if (switchErr.value.isNotBlank()) {
                            Spacer(Modifier.height(Space.sm))
                            Text(switchErr.value, color = Brand.red, fontSize = 12.5.sp)
                        }
                    }
                    GhostButton("新增绑定企业", onClick = onOpenRealnameVerifyAdd, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(Space.xl))
                }
            }
        }
    }
}
