/*
 * Draws the invite-friends (distributor) screen. Depending on state it shows a login prompt, a
 * spinner, an error with retry, a sign-up form, or the dashboard with link, earnings, commission
 * flows and withdrawals. Every data holder is created here and passed to suspend helpers launched
 * in `rememberCoroutineScope`, so those helpers write the results back into the same states the UI
 * reads. The withdraw dialog and the share sheet sit outside the main Column and show whenever
 * their flags or payload are set.
 */
package com.nortafen.app.ui.screens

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.DistributorApi
import com.nortafen.app.data.Money
import com.nortafen.app.data.Session
import com.nortafen.app.data.ShareLinks
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.launch

/**
 * 邀请好友（分销）：未开通时填资料一键开通；已开通显示专属邀请链接、收益概况、邀请人数、佣金流水与提现记录，可申请提现。
 */
@Composable
fun DistributorScreen(onBack: () -> Unit, onLogin: () -> Unit, onVerify: () -> Unit) {
    // Read on each composition. When it is null, the first branch shows the login prompt and the
    // effect below skips loading.
    val account = Session.account()
    val scope = rememberCoroutineScope()
    // Starts as true so that the first frame shows a spinner rather than the sign-up form before
    // the overview arrives.
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val overview = remember { mutableStateOf<DistributorApi.Overview?>(null) }
    val flows = remember { mutableStateOf<List<DistributorApi.Flow>>(emptyList()) }
    val invited = remember { mutableStateOf(0) }
    val wdList = remember { mutableStateOf<List<DistributorApi.WithdrawItem>>(emptyList()) }
    // 开通表单
    val realName = remember { mutableStateOf("") }
    // Prefilled from the account only when first remembered; later account changes do not
    // overwrite what the user typed.
    val phone = remember { mutableStateOf(account?.prettyPhone ?: "") }
    val alipay = remember { mutableStateOf("") }
    val applying = remember { mutableStateOf(false) }
    // 提现
    val showWithdraw = remember { mutableStateOf(false) }
    val wdAmount = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Empty means no error. It is reset each time the dialog opens, so an old message does not
    // reappear.
    var wdError by remember { mutableStateOf("") }
    var share by remember { mutableStateOf<SharePayload?>(null) }

    // Keyed on the account id, so signing into another account reruns the load.
    LaunchedEffect(account?.id) {
        if (account == null) { loading.value = false; return@LaunchedEffect }
        initialLoad(loading, err, overview, flows, invited, wdList)
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("邀请好友", onBack)
        Box(Modifier.weight(1f)) {
            val ov = overview.value
            // Branch order matters. The spinner shows only while loading with no overview yet. A
            // reload after data exists therefore keeps the page visible instead of blanking it. An
            // error still wins over a missing overview.
            when {
                account == null -> EmptyBox("登录后邀请好友", "邀请链接与推广收益绑定在你的账号上。", "去登录", onLogin)
                loading.value && ov == null -> LoadingBox()
                err.value != null -> ErrorBox(err.value) {
                    scope.launch { initialLoad(loading, err, overview, flows, invited, wdList) }
                }
                // Reached when nothing is loading, there is no error and still no overview.
                ov == null -> LoadingBox()
                !ov.hasDistributor -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.lg, vertical = Space.sm),
                ) {
                    DetailSection("开通邀请") {
                        Text(
                            "开通后获得专属邀请链接：好友通过链接注册并下单，你可获得佣金，满额即可提现到支付宝。需已完成实名认证。",
                            color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp,
                        )
                        Spacer(Modifier.height(Space.md))
                        DistributorField("真实姓名", realName.value, KeyboardType.Text) { realName.value = it }
                        Spacer(Modifier.height(Space.sm))
                        DistributorField("手机号", phone.value, KeyboardType.Phone) { phone.value = it }
                        Spacer(Modifier.height(Space.sm))
                        DistributorField("支付宝账号", alipay.value, KeyboardType.Email) { alipay.value = it }
                    }
                    // `applying` is set before the launch so the button shows its loading state at
                    // once. The button stays disabled until all three fields are non-blank.
                    PrimaryButton(
                        "一键开通",
                        onClick = {
                            applying.value = true
                            scope.launch {
                                applyForDistributor(onVerify, realName, phone, alipay, loading, err, overview, flows, invited, wdList, applying)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = realName.value.isNotBlank() && phone.value.isNotBlank() && alipay.value.isNotBlank(),
                        loading = applying.value,
                    )
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.lg, vertical = Space.sm),
                ) {
                    // The same string is shown, copied and derived from `ov.code`, so the
                    // displayed link and the copied link always match.
                    val link = ShareLinks.distributor(ov.code)
                    // A blank status is passed as null rather than as an empty string.
                    DetailSection("我的邀请链接", ov.status.ifBlank { null }) {
                        Text("邀请码 ${ov.code}", color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(link, color = Brand.blue, fontSize = 12.5.sp)
                        Spacer(Modifier.height(Space.md))
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                            GhostButton("复制链接", onClick = { SystemUi.copyToClipboard(link, "邀请链接") }, modifier = Modifier.weight(1f))
                            // Setting `share` makes the ShareSheet at the end of this function
                            // appear; dismissing it sets `share` back to null.
                            PrimaryButton("分享给好友", onClick = { share = SharePayloads.distributor(ov.code) }, modifier = Modifier.weight(1f))
                        }
                    }
                    DetailSection("推广收益", "已邀请 ${invited.value} 人") {
                        DetailRow("可提现", Money.yuan(ov.available))
                        DetailRow("冻结中", Money.yuan(ov.frozen))
                        DetailRow("累计收益", Money.yuan(ov.total))
                        DetailRow("已提现", Money.yuan(ov.withdrawn))
                        Spacer(Modifier.height(Space.md))
                        PrimaryButton(
                            "申请提现",
                            onClick = { wdError = ""; showWithdraw.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("满 ${Money.yuan(ov.minWithdraw)} 可提现，审核后打款到支付宝。", color = Brand.ink3, fontSize = 11.5.sp)
                    }
                    DetailSection("佣金流水", "${flows.value.size} 笔") {
                        if (flows.value.isEmpty()) Text("还没有佣金记录，分享链接邀请好友吧。", color = Brand.ink3, fontSize = 12.5.sp)
                        // A divider goes before every row except the first.
                        flows.value.forEachIndexed { i, f ->
                            if (i > 0) HorizontalDivider(color = Brand.line.copy(alpha = .7f))
                            LedgerRow(
                                "+${Money.yuan(f.amount)}",
                                "${if (f.level == 1) "一级" else "二级"}佣金 · 订单 ${Money.yuan(f.base)} × ${(f.rate * 100).toInt()}%",
                                f.status, f.createdAt,
                            )
                        }
                    }
                    DetailSection("提现记录", "${wdList.value.size} 笔") {
                        if (wdList.value.isEmpty()) Text("还没有提现记录。", color = Brand.ink3, fontSize = 12.5.sp)
                        wdList.value.forEachIndexed { i, w ->
                            if (i > 0) HorizontalDivider(color = Brand.line.copy(alpha = .7f))
                            LedgerRow(
                                Money.yuan(w.amount),
                                listOf(w.reviewStatus, w.rejectReason).filter { it.isNotBlank() }.joinToString(" · "),
                                w.status, w.createdAt,
                            )
                        }
                    }
                    Spacer(Modifier.height(Space.xl))
                }
            }
        }
    }

    // Read again here because the dialog lies outside the `when` that bound `ov` above.
    val ov = overview.value
    // The dialog needs the overview for its limits, so it stays hidden while the overview is null,
    // even if `showWithdraw` is true.
    if (showWithdraw.value && ov != null) {
        AlertDialog(
            onDismissRequest = { if (!submitting.value) showWithdraw.value = false },
            title = { Text("申请提现", fontWeight = FontWeight.SemiBold) },
            text = {
                Column {
                    Text("可提现 ${Money.yuan(ov.available)}，最低 ${Money.yuan(ov.minWithdraw)}", color = Brand.ink2, fontSize = 12.5.sp)
                    Spacer(Modifier.height(Space.sm))
                    DistributorField("提现金额（元）", wdAmount.value, KeyboardType.Decimal) { wdAmount.value = it }
                    if (wdError.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(wdError, color = Brand.red, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !submitting.value,
                    onClick = {
                        val v = wdAmount.value.trim().toDoubleOrNull()
                        wdError = when {
                            // Checks run in order and the first failure wins. With a minimum of 10
                            // and 50 available: "abc" or "0" asks for an amount, "5" fails the
                            // minimum, "60" exceeds the balance, and "20" passes.
                            v == null || v <= 0 -> "请输入提现金额"
                            v < ov.minWithdraw -> "单次至少提现 ${Money.yuan(ov.minWithdraw)}"
                            v > ov.available -> "超出可提现余额 ${Money.yuan(ov.available)}"
                            else -> ""
                        }
                        if (wdError.isNotBlank() || v == null) return@TextButton
                        submitting.value = true
                        scope.launch {
                            // `v` is non-null here because of the `v == null` guard in the return
                            // above, which lets the compiler smart-cast it to a number.
                            withdrawAndReload(v, showWithdraw, wdAmount, loading, err, overview, flows, invited, wdList, submitting)
                        }
                    },
                ) { Text(if (submitting.value) "提交中…" else "提交", color = Brand.blue) }
            },
            dismissButton = {
                TextButton(onClick = { showWithdraw.value = false }, enabled = !submitting.value) { Text("取消", color = Brand.ink2) }
            },
            containerColor = Brand.card,
        )
    }
    // Shown over the whole screen whenever a payload is set.
    share?.let { ShareSheet(payload = it, onDismiss = { share = null }) }
}

/** 流水一行：金额、说明、状态与日期。 */
@Composable
private fun LedgerRow(amount: String, note: String, status: String, at: String) {
    // Amount, note and date stack on the left; the status badge sits on the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(amount, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (note.isNotBlank()) Text(note, color = Brand.ink3, fontSize = 11.5.sp)
            // Keeps the first 10 characters, which is the yyyy-MM-dd part when `at` is an ISO
            // timestamp.
            Text(at.take(10), color = Brand.ink3, fontSize = 11.sp)
        }
        // A status containing 退 or 驳 gets a red badge; any other non-blank status gets green.
        if (status.isNotBlank()) StatusBadge(status, if (status.contains("退") || status.contains("驳")) Brand.red else Brand.green)
    }
}

/**
 * Single-line outlined field capped at 40 characters. An edit that would go past 40 is dropped
 * whole rather than truncated, so pasting a longer string leaves the field unchanged.
 */
@Composable
private fun DistributorField(label: String, value: String, keyboard: KeyboardType, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 40) onChange(it) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
    )
}
