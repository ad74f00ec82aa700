/*
 * Shows one order's details to a logged-in user and runs its payment. OrderDetailScreen keeps its
 * state in remembered MutableState holders. One LaunchedEffect loads the order and the wallet
 * balance, keyed on orderId and a retry counter. The screen then draws a scrolling body and a
 * bottom pay bar. The pay button calls payWithBalanceFirst, which applies the wallet balance,
 * re-fetches the order and passes any remainder to startAlipay. The result of pay() either
 * re-fetches the order, reports a message, or sets the polling flag that a second LaunchedEffect
 * watches to re-check the order every four seconds.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Money
import com.nortafen.app.data.Order
import com.nortafen.app.data.Session
import com.nortafen.app.data.WalletApi
import com.nortafen.app.platform.PayResult
import com.nortafen.app.platform.pay
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.orderStatusColor
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Order detail:
 *  - status badge + amount + pay status, and a "查看该服务" jump to the product once paid.
 *  - Info rows: order no / product / SKU id / qty / category / ordered-at / paid amount / pay method /
 *    balance deduction (wallet) / due date.
 *  - Payment history from the order's `payments`.
 *  - Pay bar (while the order needs paying or a pay result is being polled): account balance,
 *    a balance-first / Alipay button, an offline-transfer button and a manual refresh.
 *  - When `openOffline` is set, the offline-transfer sheet opens automatically once.
 */
@Composable
fun OrderDetailScreen(
    orderId: Long,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenProduct: (Long) -> Unit = {},
    // Action of the text button beside the account balance.
    onSecondary: () -> Unit = {},
    // Auto-open the offline-transfer sheet on entry.
    openOffline: Boolean = false,
) {
    // The check runs on every recomposition. Because it returns before any remember call, none of
    // the screen state exists while logged out; it is created fresh once the user is logged in.
    val loggedIn = Session.isLoggedIn()
    if (!loggedIn) {
        NeedLoginScreen("订单详情", "登录后可查看订单与完成支付。", onOpenLogin = onOpenLogin)
        return
    }
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows LoadingBox. Otherwise a null order with a blank error
    // would fall into the ErrorBox branch and show 加载失败 before the fetch had run.
    val loading = remember { mutableStateOf(true) }
    val errorMsg = remember { mutableStateOf("") }
    val order = remember { mutableStateOf<Order?>(null) }
    // Null means the balance has not been read yet or the read failed. The pay bar then shows 读取中…
    // and treats it as 0 in its arithmetic.
    val balance = remember { mutableStateOf<Double?>(null) }
    val payMsg = remember { mutableStateOf("") }
    val payMsgError = remember { mutableStateOf(false) }
    val paying = remember { mutableStateOf(false) }
    val polling = remember { mutableStateOf(false) }           // polling the order after returning from pay
    // Used only as a key of the load effect. Each increment (ErrorBox retry, or a submitted
    // offline transfer) cancels any running load and fetches again.
    val retry = remember { mutableStateOf(0) }
    // offline-transfer modal open state
    val offlineOpen = remember { mutableStateOf(false) }
    // Fire the auto-open only once.
    val offlineAutoOpened = remember { mutableStateOf(false) }

    // Sets the text and its error flag together, so the message colour always matches the latest
    // message.
    fun say(msg: String, isError: Boolean) { payMsg.value = msg; payMsgError.value = isError }

    // The balance read is wrapped in runCatching, so a wallet failure leaves balance null instead
    // of replacing the whole screen with an error.
    LaunchedEffect(orderId, retry.value) {
        loading.value = true; errorMsg.value = ""
        try {
            // A null order is turned into an exception so it takes the same path as a network
            // failure and shows 订单不存在 in the ErrorBox.
            val o = NortafenApi.fetchOrder(orderId) ?: throw IllegalStateException("订单不存在")
            order.value = o
            balance.value = runCatching { WalletApi.balance().balance }.getOrNull()
            // Auto-open the offline modal for offline-method orders or when openOffline is set.
            if ((openOffline || o.payMethod == "对公转账") && !offlineAutoOpened.value && o.needPay) {
                // This effect runs again on every retry, including the reload after a transfer is
                // submitted. The flag stops the sheet from reopening each time, and needPay keeps
                // it shut for orders that no longer owe anything.
                offlineAutoOpened.value = true
                offlineOpen.value = true
            }
        } catch (e: Exception) {
            errorMsg.value = e.message ?: "网络异常"
        } finally {
            // Runs on success and on failure alike, so the screen always leaves the loading state
            // and shows either the body or the ErrorBox.
            loading.value = false
        }
    }

    // Post-return poll: every ~4s re-check the order until paid (max ~5 min).
    LaunchedEffect(polling.value) {
        // The effect restarts whenever the flag changes, which cancels any running poll. A restart
        // with false ends here at once, so clearing the flag is what stops polling.
        if (!polling.value) return@LaunchedEffect
        // 75 tries of 4000 ms each give 300 seconds.
        var tries = 75   // 75 * 4s = 5 min
        while (tries > 0 && polling.value) {
            delay(4000)
            // A failed fetch still uses up a try and keeps the last order on screen.
            val fresh = try { NortafenApi.fetchOrder(orderId) } catch (e: Exception) { null }
            if (fresh != null) {
                // Each fetched order replaces the shown one even when unpaid, so status changes
                // appear while polling continues.
                order.value = fresh
                if (fresh.paid) {
                    polling.value = false
                    say("支付成功，顾问将在 1 个工作日内与你对接。", false)
                    break
                }
            }
            tries--
        }
        // Still true only when the tries ran out without a paid order. Clearing the flag restarts
        // the effect, which then exits at the guard.
        if (polling.value) {
            polling.value = false
            say("还没有查到支付结果。若已付款，稍后点「我已支付，刷新状态」再看一次。", true)
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("订单详情", onBack = onBack)
        // The weighted Box takes all height left under the top bar, which pins the pay bar below
        // it to the bottom of the screen.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            val o = order.value
            // Branch order matters: loading wins. The body needs both a blank error and a loaded
            // order. Any other case, including a null order with no message, shows the ErrorBox,
            // whose retry bumps the counter.
            when {
                loading.value -> LoadingBox()
                errorMsg.value.isBlank() && o != null -> {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                        // Overview card
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surface).padding(16.dp),
                        ) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(o.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(8.dp))
                                // A blank status is shown as a dash, but orderStatusColor still
                                // receives the raw value.
                                StatusBadge(o.status.ifBlank { "—" }, orderStatusColor(o.status))
                            }
                            Spacer(Modifier.height(10.dp))
                            Text(Money.yuan(o.amount), color = Brand.red, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            Text(if (o.paid) "已支付" else o.payStatusText,
                                color = if (o.paid) Brand.green else Brand.orange, fontSize = 12.5.sp)
                            // 对公转账 not yet confirmed by finance → tell the user not to pay again.
                            if (o.status == "待确认收款") {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    "已提交对公转账信息，财务核对到账后自动转为「待服务」（一般 1 个工作日内）；不要重复付款，如有疑问请联系顾问。",
                                    color = Brand.orange, fontSize = 12.sp, lineHeight = 18.sp,
                                )
                            }
                            // Once paid, jump to the product page.
                            if (o.paid) {
                                Spacer(Modifier.height(10.dp))
                                // Nothing happens on click when productId is not positive.
                                GhostButton("查看该服务", onClick = { if (o.productId > 0) onOpenProduct(o.productId) },
                                    modifier = Modifier.fillMaxWidth())
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Info rows
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surface).padding(16.dp),
                        ) {
                            InfoRow("订单号", "#${o.id}")
                            InfoRow("服务", o.productName.ifBlank { "—" })
                            // Backend SKU code.
                            InfoRow("规格编号", o.skuId ?: "—")
                            InfoRow("数量", "${o.qty}")
                            InfoRow("订单分类", o.category.ifBlank { "—" })
                            InfoRow("下单时间", Dates.dayTime(o.createdAt))
                            // A null paid amount shows a dash rather than a zero.
                            InfoRow("实付金额", o.paidAmount?.let { Money.yuan(it) } ?: "—")
                            InfoRow("支付方式", o.payMethodText)
                            // Wallet balance deduction, if any
                            if ((o.balanceDeducted ?: 0.0) > 0.0) {
                                InfoRow("余额抵扣", Money.yuan(o.balanceDeducted))
                            }
                            val due = Dates.day(o.dueDate)
                            // A blank formatted due date is shown as a dash.
                            InfoRow("服务到期", if (due.isBlank()) "—" else due)
                        }
                        // Payment history
                        if (o.payments.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Column(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(MaterialTheme.colorScheme.surface).padding(16.dp),
                            ) {
                                Text("支付记录", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(8.dp))
                                // Each payment becomes one row with a divider. A blank type reads
                                // as 在线支付, and a failed entry shows its raw status in orange.
                                o.payments.forEach { p ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top) {
                                        Column(Modifier.weight(1f)) {
                                            Text(p.type.ifBlank { "在线支付" }, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                            Text(Dates.dayTime(p.createdAt), color = Brand.ink3, fontSize = 11.5.sp)
                                        }
                                        Text(if (p.successful) "成功" else p.status,
                                            color = if (p.successful) Brand.green else Brand.orange, fontSize = 13.sp)
                                    }
                                    HorizontalDivider(color = Brand.line)
                                }
                            }
                        }
                        // One message line serves every pay path. It is green unless the last say
                        // or direct write set the error flag.
                        if (payMsg.value.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text(payMsg.value,
                                color = if (payMsgError.value) MaterialTheme.colorScheme.error else Brand.green,
                                fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(16.dp))
                        Text("支付由 Zion 支付行为流完成，回调由后端自动落库；若支付遇到问题，可联系客服 000-0000-0000（报订单号 #${o.id}）。",
                            color = Brand.ink3, fontSize = 12.sp)
                        Spacer(Modifier.height(24.dp))
                    }
                }
                else -> ErrorBox(errorMsg.value.ifBlank { "加载失败" }, onRetry = { retry.value++ })
            }
        }
        // Pay bar while the order needs paying or a pay result is being polled.
        val ord = order.value
        // The bar also stays while polling after needPay turns false, so the refresh button and
        // its 正在确认支付结果… label remain until polling ends.
        if (ord != null && (ord.needPay || polling.value)) {
            // A missing balance counts as 0, and a missing amount counts as 0. With an amount of
            // 0, fullyFunded can never be true.
            val bal = balance.value ?: 0.0
            val amt = ord.amount ?: 0.0
            // full funding → the first button settles the whole order by balance alone.
            val fullyFunded = amt > 0 && bal >= amt
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // Balance row
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start) {
                    Text("账户余额", color = Brand.ink3, fontSize = 11.5.sp)
                    Spacer(Modifier.width(6.dp))
                    Text(balance.value?.let { Money.yuan(it) } ?: "读取中…",
                        color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    if (bal > 0 && ord.needPay) {
                        Spacer(Modifier.width(6.dp))
                        Text(if (bal >= amt) "本单可全额抵扣" else "本单优先抵扣",
                            color = Brand.blue, fontSize = 11.5.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // The 充值 button only forwards to onSecondary.
                    TextButton(onClick = onSecondary) { Text("充值", color = Brand.blue, fontSize = 12.5.sp) }
                }
                // Pay buttons — active only while the order still needs paying.
                val balPayLabel = when {
                    // Checked first because the bar can still be visible after the order turns
                    // paid during polling. Then, for example, balance 1000 on 800 reads 余额支付 plus
                    // the amount, 500 reads 余额优先支付, and 0 reads 支付宝支付.
                    ord.paid -> "已支付"
                    fullyFunded -> "余额支付 ${Money.yuan(amt)}"
                    bal > 0 -> "余额优先支付"
                    else -> "支付宝支付"
                }
                // Enabled only while the order needs paying. The loading state follows paying,
                // which stays true from the balance step until pay() reports back.
                PrimaryButton(balPayLabel,
                    onClick = { payWithBalanceFirst(scope, order, payMsg, payMsgError, paying, balance, polling) },
                    modifier = Modifier.fillMaxWidth(), enabled = ord.needPay, loading = paying.value)
                Spacer(Modifier.height(8.dp))
                // Offline transfer — opens the transfer sheet.
                GhostButton("对公转账（线下支付）",
                    onClick = { offlineOpen.value = true },
                    modifier = Modifier.fillMaxWidth(), enabled = ord.needPay && !paying.value)
                Spacer(Modifier.height(4.dp))
                // Manual refresh fallback after returning from pay.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Runs in the screen's scope, independent of the poll effect. It is handed the
                    // order, balance and message holders so the result shows directly on this
                    // screen.
                    TextButton(onClick = {
                        scope.launch { refreshOrderPayment(orderId, order, balance, payMsg, payMsgError) }
                    }) { Text(if (polling.value) "正在确认支付结果…" else "我已支付，刷新状态", fontSize = 13.sp) }
                }
            }
        }
    }

    // --- offline-transfer modal ---
    val offlineOrder = order.value
    // Drawn after the main Column and only when an order is loaded. On submit it closes, reports
    // the payer and serial number from the result, and bumps retry. The auto-open flag keeps that
    // reload from reopening it.
    if (offlineOpen.value && offlineOrder != null) {
        OfflinePaySheet(
            orderId = offlineOrder.id,
            amount = offlineOrder.amount,
            onDismiss = { offlineOpen.value = false },
            onSubmitted = { r ->
                offlineOpen.value = false
                say("已提交对公转账（汇款人 ${r.payer} · 流水号 ${r.tno}），等待财务核对到账。", false)
                retry.value++   // reload the order
            },
        )
    }
}

/**
 * Puts a muted label on the left and its value on the right, top-aligned so a value that wraps
 * stays level with its label.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = Brand.ink3, fontSize = 13.sp)
        Text(value, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Alipay leg. Requests an order string for [amount] (null on failure) and hands it to pay()
 * together with the order's return URL; the result updates the pay message, re-fetches the order
 * on success, or starts polling while pending.
 */
private fun startAlipay(
    scope: CoroutineScope,
    order: MutableState<Order?>,
    paying: MutableState<Boolean>,
    payMsg: MutableState<String>, payMsgError: MutableState<Boolean>,
    polling: MutableState<Boolean>,
    amount: Double,
) {
    // Does nothing when no order is loaded. The captured o is the order as it was before this
    // payment attempt.
    val o = order.value ?: return
    scope.launch {
        // An exception from the order-string request becomes null instead of escaping the
        // coroutine.
        val str = try { NortafenApi.alipayAppOrderStr(o.id, amount) } catch (e: Exception) { null }
        val returnUrl = "https://www.shop.example/order.html?id=${o.id}&pay=1"
        pay(str, returnUrl) { res ->
            paying.value = false
            when (res) {
                PayResult.Success -> {
                    // Re-fetch the order after a successful payment.
                    scope.launch { confirmOrderAlipay(o, order, payMsg, payMsgError) }
                }
                PayResult.Cancelled -> {
                    payMsg.value = "已取消支付。"; payMsgError.value = true
                }
                PayResult.Pending -> {
                    payMsg.value = "正在确认支付结果，请不要关闭本页…"; payMsgError.value = false
                    // This flag starts the screen's polling effect, which re-fetches the order
                    // every four seconds for up to five minutes.
                    polling.value = true
                }
                is PayResult.Failed -> {
                    payMsg.value = "支付未完成：${res.message}"; payMsgError.value = true
                }
            }
        }
    }
}

/**
 * Balance-first settlement: applies the wallet balance to the order, re-fetches the order and,
 * if it is still unpaid, hands the rest to Alipay.
 */
private fun payWithBalanceFirst(
    scope: CoroutineScope,
    order: MutableState<Order?>,
    payMsg: MutableState<String>, payMsgError: MutableState<Boolean>,
    paying: MutableState<Boolean>, balance: MutableState<Double?>,
    polling: MutableState<Boolean>,
) {
    val o = order.value ?: return
    // A zero or missing amount is refused before paying is set, so no spinner or network call
    // happens.
    if ((o.amount ?: 0.0) <= 0.0) {
        payMsg.value = "该订单金额为 0，无需支付；如需开具凭证请联系客服。"; payMsgError.value = true; return
    }
    // The offline-transfer button reads this flag and is disabled while a balance-first payment is
    // in progress.
    paying.value = true
    payMsg.value = "正在核对账户余额…"; payMsgError.value = false
    scope.launch {
        // Each call fails into null on its own, so a failed apply still re-fetches the order and
        // the reverse also holds.
        val applyResult = try { WalletApi.applyToOrder(o.id) } catch (e: Exception) { null }
        val fetchedOrder = try { NortafenApi.fetchOrder(o.id) } catch (e: Exception) { null }
        if (fetchedOrder != null) order.value = fetchedOrder
        if (applyResult != null) balance.value = applyResult.balance
        // Either source reporting paid ends the flow here and skips Alipay.
        if (applyResult?.paid == true || fetchedOrder?.paid == true) {
            paying.value = false
            payMsg.value = "余额已付清本单，顾问将在 1 个工作日内与你对接。"; payMsgError.value = false
            return@launch
        }
        // Zero when the apply call failed, which selects the plain 正在唤起支付宝… message below.
        val deducted = applyResult?.deducted ?: 0.0
        // What is still due: the re-fetched order's total less what is paid, then the apply
        // result's remaining, then the amount seen before paying. Example: a ¥800 order with ¥500
        // of balance applied asks Alipay for ¥300.
        val remaining = fetchedOrder?.amount?.minus(fetchedOrder.paidAmount ?: 0.0) ?: applyResult?.remaining ?: (o.amount ?: 0.0)
        if (deducted > 0) {
            payMsg.value = "已抵扣余额 ${Money.yuan(deducted)}，还需支付 ${Money.yuan(remaining)}，正在唤起支付宝…"; payMsgError.value = false
        } else {
            payMsg.value = "正在唤起支付宝…"; payMsgError.value = false
        }
        // paying is still true here; it is cleared only in startAlipay's pay callback.
        startAlipay(scope, order, paying, payMsg, payMsgError, polling, remaining)
    }
}

/** WeChat H5 leg: opens the payment page in the browser and starts polling. Not wired to a button. */
private fun payWechatDisabled(
    scope: CoroutineScope,
    order: MutableState<Order?>,
    payMsg: MutableState<String>, payMsgError: MutableState<Boolean>,
    paying: MutableState<Boolean>, polling: MutableState<Boolean>,
) {
    val o = order.value ?: return
    val amt = o.amount ?: 0.0
    // The same zero-amount guard as the balance path, checked before paying is set.
    if (amt <= 0) {
        payMsg.value = "该订单金额为 0，无需支付。"; payMsgError.value = true; return
    }
    paying.value = true
    scope.launch {
        try {
            val h5 = NortafenApi.wechatH5Url(o.id, amt)
            // Cleared as soon as the URL arrives, before the browser is opened.
            paying.value = false
            try {
                SystemUi.openExternal(h5)
            } catch (_: Exception) {
                // When no browser opens, the flow returns without setting polling, so no poll
                // starts.
                payMsg.value = "没有可用的浏览器打开微信支付，请改用支付宝。"; payMsgError.value = true; return@launch
            }
            payMsg.value = "已在浏览器打开微信支付，完成后回到本页会自动确认。"; payMsgError.value = false
            // Polling starts so that the order is re-checked after the user comes back from the
            // browser.
            polling.value = true
        } catch (e: Exception) {
            // A failure to get the URL clears paying and shows the exception message, with a
            // fallback text when it has none.
            paying.value = false
            payMsg.value = e.message ?: "发起微信支付失败，请改用支付宝"; payMsgError.value = true
        }
    }
}
