/*
 * Shows the account-deletion screen: it first checks for pending orders and unexpired businesses,
 * then explains what deletion does and lets the user call support or copy a prepared request text.
 * A LaunchedEffect fetches orders and the workspace, collects every blocker into a local list, and
 * publishes it with loading = false. Until then a loader replaces the whole body. Every bullet
 * point, including each blocker, is drawn by BulletLine.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Session
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand

/** 注销账号 — 走客服流程.
 *  先查一遍待付款 / 服务中的订单和未到期业务并列出; 可拨打客服, 也可复制申请信息发出去. */
@Composable
fun AccountDeletionScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // account can be null; the labels and the request text then fall back to "—", and the effect
    // key becomes null.
    val account = Session.account()
    // 需要先处理的事项: 待付款 / 服务中订单, 未到期业务.
    var blockers by remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts true, so the loader shows before the first fetch finishes instead of briefly showing
    // "可以申请".
    var loading by remember { mutableStateOf(true) }
    // Only switches the copy button's label; nothing shown ever resets it to false.
    var copied by remember { mutableStateOf(false) }
    // Keyed on the account id, so a different account reruns the check, shows the loader again and
    // rebuilds the list from scratch.
    LaunchedEffect(account?.id) {
        loading = true
        // The items are gathered locally and assigned once at the end, so the UI never renders a
        // half-built list.
        val list = mutableListOf<String>()
        // A failed order fetch adds an item asking the user to confirm with support. needPay is
        // checked first, so an unpaid order that is also "服务中" is listed once, as unpaid.
        runCatching { NortafenApi.fetchOrders(null, null, 50).first }
            .onFailure { list.add("订单信息暂时无法查询，请联系客服确认是否有未结清的订单") }
            .getOrNull()?.forEach {
            if (it.needPay) list.add("订单 #${it.id}（${it.title}）尚未支付")
            else if (it.status == "服务中") list.add("订单 #${it.id}（${it.title}）正在服务中")
        }
        // A thrown error adds a "contact support" item, while a null businesses list adds nothing.
        runCatching { WorkspaceCache.get() }
            .onFailure { list.add("业务信息暂时无法查询，请联系客服确认是否有未到期的业务") }
            .getOrNull()?.businesses?.forEach {
            val d = it.daysToExpire
            // Zero counts as not yet expired: d = 0 lists "还有 0 天到期", d = -1 or null is skipped.
            if (d != null && d >= 0) list.add("业务「${it.displayName}」还有 $d 天到期")
        }
        blockers = list
        loading = false
    }
    // Prefers prettyPhone, then username; with no account the label is "—".
    val phoneLabel = account?.let { it.prettyPhone ?: it.username } ?: "—"
    // Rebuilt on each recomposition from the current account. The last line uses append, so the
    // copied text has no trailing newline.
    val requestText = buildString {
        appendLine("【账号注销申请】")
        appendLine("账号 ID：${account?.id ?: "—"}")
        appendLine("手机号：$phoneLabel")
        appendLine("申请内容：申请注销该账号，并删除/去标识化本人个人信息；已产生的订单、合同、发票等交易凭证按法规保留。")
        append("（请在 App「我的 → 账号注销」中查看完整注销说明）")
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar("账号注销", onBack)
        Box(Modifier.fillMaxSize()) {
            if (loading) LoadingBox() else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                NoticeCard(
                    "注销是不可恢复的操作",
                    "注销完成后，你将无法再用该手机号登录，账号内的个人信息会被删除或去标识化，且无法找回。请在确认不再使用本平台服务后再申请。",
                    Brand.red
                )
                DetailSection("注销后会发生什么") {
                    BulletLine("账号将无法登录，已绑定的所有人员卡、云盘、工单等入口一并失效")
                    BulletLine("账号内的个人信息（昵称、手机号、实名等）会被删除或去标识化处理")
                    BulletLine("已产生的订单、合同、发票等交易凭证按法规最少保留年限留存，不可删除")
                    BulletLine("注销申请经客服审核通过后生效；审核期间账号仍可正常登录使用")
                }
                DetailSection(
                    "注销前请先确认",
                    if (blockers.isEmpty()) "可以申请" else "有 ${blockers.size} 项待处理"
                ) {
                    if (blockers.isEmpty()) {
                        Text("当前账号没有未结清的订单，也没有未到期的业务，可以申请注销。", color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
                    } else {
                        Text("以下事项需要先处理完，否则注销会影响你在服务中的权益：", color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
                        Spacer(Modifier.height(6.dp))
                        // With 7 blockers, five bullets are shown, followed by one summary bullet
                        // reading "共 7 项".
                        blockers.take(5).forEach { BulletLine(it) }
                        if (blockers.size > 5) BulletLine("……共 ${blockers.size} 项待处理（可联系客服查询完整清单）")
                        Spacer(Modifier.height(6.dp))
                        Text("请先结清或与客服确认处理方式，再提交注销申请。", color = Brand.orange, fontSize = 12.5.sp, lineHeight = 19.sp)
                    }
                }
                DetailSection("怎么申请") {
                    BulletLine("点击下方按钮致电客服，说明需要注销账号")
                    BulletLine("也可以复制注销申请信息，直接发给客服")
                }
                Spacer(Modifier.height(10.dp))
                PrimaryButton("致电客服申请注销", {
                    // Any failure to open the dialer is swallowed, and the user gets no message.
                    runCatching { SystemUi.openExternal("tel:00000000000") }
                }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    if (copied) "已复制，可直接发给客服" else "复制注销申请信息",
                    {
                        // The label passed with the copied text is "注销申请".
                        SystemUi.copyToClipboard(requestText, "注销申请")
                        copied = true
                    },
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))
                Text("与《隐私政策》第六章「你的权利 · 注销账号」一致：我们将在收到你的请求后 15 个工作日内响应。",
                    color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** 注销说明里的一条要点 (前缀蓝点), **文本** 去掉不做成真加粗. */
@Composable
internal fun BulletLine(text: String) {
    // Removes every "**", so "先**结清**订单" renders as "先结清订单" rather than in bold.
    val plain = text.replace("**", "")
    Row(Modifier.padding(bottom = 7.dp)) {
        Text("·", color = Brand.blue, fontSize = 13.sp, modifier = Modifier.padding(end = 7.dp))
        Text(plain, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
