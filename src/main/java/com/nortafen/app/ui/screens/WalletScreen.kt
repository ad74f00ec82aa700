/*
 * Shows the signed-in account's wallet balance and runs a top-up flow, with all screen state held
 * in remembered Compose variables. The balance loads through refreshBalance when the account
 * changes and when the top-bar refresh button is tapped. For a top-up, pickedAmount checks the
 * preset or typed amount, startRecharge creates an order and hands an app pay string and a
 * checkout URL to pay, and a success or pending result starts watchCredit, which polls the balance
 * until it rises. The paying flag locks the pay button from order creation until polling ends or
 * the payment fails. msg and msgErr hold the one status line, shown in green or red.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Money
import com.nortafen.app.data.Session
import com.nortafen.app.data.WalletApi
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.platform.PayResult
import com.nortafen.app.platform.pay
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Overlay
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WalletScreen(onBack: () -> Unit, onLogin: () -> Unit = {}) {
    // Read again on every recomposition; its id keys the LaunchedEffect below, so switching
    // accounts reloads the balance.
    val account = Session.account()
    val scope = rememberCoroutineScope()

    // Stays null until a read succeeds; the card then shows a dash, and watchCredit treats a null
    // starting value as unknown.
    var balance by remember { mutableStateOf<Double?>(null) }
    // Starts true so the first frame shows the loading text rather than a dash before the effect
    // runs.
    var bal by remember { mutableStateOf(true) }          // 首次进入读余额
    var balErr by remember { mutableStateOf("") }
    // A non-blank custom value always overrides this preset in pickedAmount.
    var amount by remember { mutableStateOf(0) }          // 0 = 未选预设(用自定义输入)
    var custom by remember { mutableStateOf("") }
    var paying by remember { mutableStateOf(false) }      // 创建单/唤起/对账期间锁定
    var msg by remember { mutableStateOf("") }
    var msgErr by remember { mutableStateOf(false) }

    // 读取余额：失败保留旧余额并记录错误；无论结果如何都结束 loading
    fun refreshBalance(then: () -> Unit = {}) = scope.launch {
        try { balance = WalletApi.balance().balance; balErr = "" }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { balErr = e.message ?: "余额读取失败" }
        finally { bal = false; then() }
    }

    // With no account, bal is cleared so the refresh button does not stay disabled.
    LaunchedEffect(account?.id) {
        if (account != null) { bal = true; refreshBalance() }
        else bal = false
    }

    // 解析最终充值金额（整数元，1–100000）
    fun pickedAmount(): Int? {
        // Examples: custom " 250" trims to 250 and is accepted; custom "0" fails the range; a
        // blank custom with amount 0 gives null; "999999" parses but exceeds 100000, so the pay
        // button stays disabled.
        val v = if (custom.isNotBlank()) custom.trim().toIntOrNull() else amount
        return if (v != null && v in 1..100000) v else null
    }

    // 到账轮询：每 2s 读一次余额，最多 10 轮；余额超过起始值即视为到账
    fun watchCredit(orderId: Long, before: Double?) = scope.launch {
        // The delay runs before each read, so the first check comes 2 s after the payment result
        // and the timeout message follows after about 20 s.
        repeat(10) {
            delay(2000)
            // 单轮失败不影响后续轮询
            val b = runCatching { WalletApi.balance() }.getOrNull()
            if (b != null) {
                // Each successful read updates the displayed balance, even when it does not count
                // as credited yet.
                balance = b.balance
                // 读不到 before（首次读余额失败）时不据涨跌判定，落到超时的保守提示
                if (before != null && b.balance > before + 0.005) {
                    msg = "已到账，当前余额 ${Money.yuan(b.balance)}"; msgErr = false
                    paying = false
                    // Runs only on a confirmed credit, and before the coroutine returns.
                    WorkspaceCache.invalidate()
                    return@launch
                }
            }
        }
        // Reached only after all 10 rounds pass without confirmation; clearing paying here enables
        // the button again, and the message wording depends on whether the starting balance was
        // known.
        paying = false
        msg = if (before == null)
            "支付成功，余额暂未确认。请稍后点右上角「刷新」。"
        else
            "支付成功，余额暂时还没到账。请稍后点「刷新余额」；若超过 5 分钟仍未到账，联系客服 0755-01234567（订单 #$orderId）"
        msgErr = true
    }

    fun startRecharge(amt: Int) {
        // paying is set before launching, so a second tap reaches the early return instead of
        // creating a second order.
        if (paying) return; paying = true; msgErr = false; msg = "正在生成充值订单…"
        scope.launch {
            val o = try { WalletApi.createRecharge(amt) } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If order creation fails, the lock is released and the exception message, or a
                // fallback, is shown in red.
                paying = false; msgErr = true; msg = e.message ?: "生成充值订单失败"; return@launch
            }
            val before = balance          // 轮询起始余额（null=首次读取失败，走保守提示），入账按水位判定
            // 优先取支付宝 App 支付串；取不到则打开收银台链接
            val appOrder = runCatching { NortafenApi.alipayAppOrderStr(o.orderId, o.amount) }.getOrNull()
            // A payUrl that starts with "http" is used as is. Otherwise its leading slash is
            // dropped and it is joined to a fixed base, so "/cashier/1" becomes the base plus
            // "cashier/1".
            val fixUrl = if (o.payUrl.startsWith("http")) o.payUrl else "https://www.pay.example/${o.payUrl.removePrefix("/")}"
            msg = if (appOrder != null) "正在唤起支付宝…" else "正在打开收银台…"
            pay(appOrder, fixUrl) { r ->
                when (r) {
                    // 成功/等待确认都进入"确认入账"轮询
                    PayResult.Success, PayResult.Pending -> {
                        // paying stays true here; watchCredit releases it when polling ends. The
                        // Failed and Cancelled branches release it at once.
                        msg = "支付成功，正在确认入账…"; msgErr = false; watchCredit(o.orderId, before)
                    }
                    is PayResult.Failed -> { paying = false; msgErr = true; msg = "支付未完成：${r.message}" }
                    PayResult.Cancelled -> { paying = false; msgErr = true; msg = "已取消支付，未扣款。" }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("我的钱包", onBack = onBack, actions = {
            // 刷新余额；读取中禁用，防重复点
            IconButton(
                onClick = { bal = true; balErr = ""; refreshBalance() },
                enabled = !bal,
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新余额")
            }
        })

        // Without an account only the login prompt is drawn, and the state above stays unused.
        if (account == null) {
            EmptyBox("登录后使用钱包", "余额、充值与缴费单抵扣都绑定在你的客户档案上。", "去登录", onLogin)
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Space.lg)
                    .padding(bottom = Space.xl),
            ) {
                Spacer(Modifier.height(Space.sm))

                // 余额（渐变卡）
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radius.lg))
                        .background(Grad.hero)
                        .padding(horizontal = Space.xl, vertical = Space.xl),
                ) {
                    Column {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.AccountBalanceWallet, null,
                                modifier = Modifier.size(15.dp), tint = Overlay.white70)
                            Spacer(Modifier.width(6.dp))
                            Text("账户余额", color = Overlay.white70, fontSize = 12.5.sp)
                        }
                        Spacer(Modifier.height(Space.sm))
                        Text(
                            when {
                                // 读取中且还没有可展示余额时才显示"读取中"；已有余额则刷新期间不闪
                                bal && balance == null -> "读取中…"
                                // A finished read that left balance null, meaning a failure, shows
                                // a dash, with the error line below. The else branch needs !!
                                // because a delegated property cannot be smart-cast.
                                balance == null -> "—"
                                else -> Money.yuan(balance!!)
                            },
                            color = Color.White,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "可用于专利代缴缴费单、商城订单余额抵扣",
                            color = Overlay.white70,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                        // refreshBalance keeps the previous balance on failure, so this error can
                        // appear under the last good amount.
                        if (balErr.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text("读取失败：$balErr（可点右上角刷新）",
                                color = Color(0xFFFFE0E0), fontSize = 11.5.sp)
                        }
                    }
                }

                Spacer(Modifier.height(Space.md))

                // 充值
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = Space.sm, bottom = Space.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("充值金额", color = Brand.ink, style = Type.section)
                    Text("单笔 1–100000 元", color = Brand.ink3, fontSize = 11.sp)
                }

                CyCard(Modifier.fillMaxWidth()) {
                    Text("选择充值金额（元）", color = Brand.ink3, style = Type.cap)
                    Spacer(Modifier.height(10.dp))
                    // 预设一行三个
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        // A preset shows as selected only while custom is blank; tapping one
                        // clears custom and the status message.
                        for (a in listOf(100, 300, 500)) {
                            AmountCell(
                                text = "${a}元",
                                selected = a == amount && custom.isBlank(),
                                modifier = Modifier.weight(1f),
                                onClick = { amount = a; custom = ""; msg = "" },
                            )
                        }
                    }
                    Spacer(Modifier.height(Space.sm))
                    OutlinedTextField(
                        value = custom,
                        onValueChange = { v ->
                            custom = v.filter { it.isDigit() }.take(6)
                            if (custom.isNotBlank()) { amount = 0; msg = "" }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(Radius.sm),
                        label = { Text("自定义金额") },
                        suffix = { Text("元", color = Brand.ink3, fontSize = 13.sp) },
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // One message line is shared by order creation, payment and polling; picking
                    // or typing an amount clears it.
                    msg.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(Space.sm))
                        Text(it, color = if (msgErr) Brand.red else Brand.green, fontSize = 11.5.sp)
                    }

                    Spacer(Modifier.height(Space.md))
                    // 支付宝支付
                    val picked = pickedAmount()
                    Button(
                        onClick = { picked?.let { startRecharge(it) } },
                        enabled = picked != null && !paying,
                        shape = RoundedCornerShape(Radius.sm),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Brand.blue,
                            disabledContainerColor = Brand.blue.copy(alpha = 0.35f)
                        ),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) {
                        Icon(Icons.Filled.Payment, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            when {
                                // The in-progress label takes precedence over the amount label.
                                paying -> "处理中…"
                                picked == null -> "支付宝支付"
                                else -> "支付宝支付 ${Money.yuan(picked.toDouble())}"
                            },
                            fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                        )
                    }
                    Spacer(Modifier.height(Space.sm))
                    Text("充值 100 元及以上可开发票；充值后余额暂支持专利代缴缴费单、商城订单余额抵扣",
                        color = Brand.ink3, fontSize = 11.sp)
                }

                Spacer(Modifier.height(Space.lg))

                // 说明卡
                CyCard(Modifier.fillMaxWidth()) {
                    Text("关于账户余额", color = Brand.ink, style = Type.cap, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "· 充值后余额归属于你的账户，可在「商城订单详情」中用于余额抵扣。\n" +
                            "· 支付成功后余额自动入账；若提示暂未到账，稍后点右上角刷新查看最新余额。\n" +
                            "· 后续版本开放充值直接支付商城/专利缴费单，本页将作为统一的余额来源。\n" +
                            "· 充值遇到问题、未及时到账，或需开发票 / 退款，联系客服 0755-01234567。",
                        color = Brand.ink3,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws a stateless preset tile whose colours and weight come from the caller's selected flag. The
 * caller's modifier is applied first, so a weight passed in sets the width, and the height is
 * fixed at 50 dp. clip comes before background and clickable, so both the fill and the click area
 * follow the rounded shape.
 */
@Composable
private fun AmountCell(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Radius.sm)
    Box(
        modifier
            .height(50.dp)
            .clip(shape)
            .background(if (selected) Brand.blueLight else MaterialTheme.colorScheme.surface)
            .border(1.dp, if (selected) Brand.blue else Brand.line, shape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = if (selected) Brand.blue else Brand.ink)
    }
}
