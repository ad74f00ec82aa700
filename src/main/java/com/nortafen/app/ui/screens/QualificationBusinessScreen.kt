/*
 * Shows one qualification's business record: a header bar, then a spinner, a prompt card, or a
 * scrolling list of business cards and payment orders above a fixed renewal button. Data reaches
 * the detail state from BusinessApi.mine through load and createBusiness, which both set the
 * shared loading flag around the fetch. The screen takes the first matching case in this order:
 * still loading or no data, login required, failed read, no business yet, and then the full list.
 * The renewal button either hands off to onPay for annual-fee businesses or creates a renewal
 * order, shows its message, reloads and opens the returned payment link.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import com.nortafen.app.data.BusinessApi
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Business detail for one qualification, with its orders and the renewal button.
 */
@Composable
fun QualificationBusinessScreen(
    qualificationId: Long,
    onBack: () -> Unit,
    onPay: () -> Unit,
    onLogin: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Starts true so the spinner shows before the first fetch finishes, rather than briefly
    // falling through to another case.
    var loading by remember { mutableStateOf(true) }
    // Stops a second tap from starting another renewal request while one is in flight, and
    // switches the button label.
    var renewing by remember { mutableStateOf(false) }
    // Message shown above the renewal button; while it is blank the line is not drawn.
    var hint by remember { mutableStateOf("") }
    var detail: BusinessApi.Detail? by remember { mutableStateOf<BusinessApi.Detail?>(null) }

    // Keyed on the id, so a new qualificationId cancels the running fetch and starts a new one in
    // the effect's own scope.
    LaunchedEffect(qualificationId) { load(this, qualificationId, { loading = it }, { detail = it }) }

    Column(Modifier.fillMaxSize().background(Brand.bg), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().background(Brand.card).padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("‹ 返回", color = Brand.ink, fontSize = 15.sp, modifier = Modifier.clickable { onBack() }.padding(end = 12.dp))
            Text("业务详情", color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // Local copy of the delegated state, so the null check below smart-casts d for the rest of
        // the column.
        val d = detail
        if (loading || d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = Brand.blue)
            }
            // Returning from the Column lambda skips everything below it, including the renewal
            // bar, so no button appears while loading.
            return@Column
        }

        // Checked before ok, so a login-required reply shows the login prompt and not the failure
        // card.
        if (d.needLogin) {
            TipCard("登录后查看", "这条业务的缴费记录与到期情况需要登录才能看。", "去登录", onLogin)
            return@Column
        }
        if (!d.ok) {
            // Retry uses the remembered scope because this click runs outside the LaunchedEffect.
            TipCard("读取失败", d.message, "重试") { load(coroutineScope, qualificationId, { loading = it }, { detail = it }) }
            return@Column
        }
        if (d.business == null) {
            TipCard("还没有业务记录", "这件资产是同步过来的，还没有对应的业务。建立业务后，它的到期、金额和每次缴费都会记在这条业务下。", "建立业务") {
                createBusiness(coroutineScope, qualificationId, { loading = it }, { detail = it })
            }
            return@Column
        }
        val b = d.business
        // weight(1f) gives the list only the leftover height, which keeps the renewal bar pinned
        // at the bottom.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { BusinessHeaderCard(b) }
            item { QualificationInfoCard(b, qualificationId) }
            item { DetailSummary(d) }
            if (d.orders.isEmpty()) {
                item { EmptyOrders() }
            } else {
                // Each row is built by QualificationBusinessOrderItem from the whole order list,
                // then invoked with the item scope and the row index.
                items(d.orders.size) { QualificationBusinessOrderItem(d.orders)(this, it) }
            }
        }

        Box(Modifier.fillMaxWidth().background(Brand.card).padding(12.dp)) {
            Column {
                if (hint.isNotBlank()) Text(hint, color = Brand.ink3, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                Button(
                    onClick = {
                        if (b.isAnnualFee) { onPay(); return@Button }
                        if (renewing) return@Button
                        coroutineScope.launch {
                            // Clearing the hint first keeps a stale message from an earlier
                            // attempt from showing beside a new request.
                            renewing = true; hint = ""
                            val r = BusinessApi.renew(qualificationId = qualificationId)
                            renewing = false
                            // On a login-required reply the hint stays empty and the login
                            // callback takes over.
                            if (r.needLogin) { onLogin(); return@launch }
                            // The server's message wins when present; otherwise a fixed success or
                            // failure text is picked from ok.
                            hint = r.message.ifBlank { if (r.ok) "续费单已生成" else "续费下单失败，请稍后重试" }
                            if (r.ok) {
                                // 新续费单进入缴费记录，并打开它的支付页
                                load(coroutineScope, qualificationId, { loading = it }, { detail = it })
                                // load only launches the refresh, so the payment page opens
                                // without waiting for the reloaded order list.
                                openUrl(r.payUrl)
                            }
                        }
                    },
                    shape = RoundedCornerShape(23.dp),
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.blue),
                ) {
                    // Annual-fee businesses are checked first, so they never show the renewing
                    // text; otherwise a renewAmount of 99.0 reads "续费 ¥99" and a null amount shows
                    // the pending text.
                    Text(
                        text = when {
                            b.isAnnualFee -> "按年度算价"
                            renewing -> "生成续费单…"
                            else -> "续费 " + (b.renewAmount?.let { "¥" + fmt(it) } ?: "金额待定")
                        },
                        fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

@Composable private fun BusinessHeaderCard(b: BusinessApi.Business) {
    CardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the business id when the name is blank, so id 42 reads "业务 #42".
            Text(b.name.ifBlank { "业务 #${b.id}" }, Modifier.weight(1f), color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The type pill is drawn only when typeLabel returns a non-blank label.
            BusinessApi.typeLabel(b.bizType).takeIf { it.isNotBlank() }?.let { Pill(it) }
        }
        Spacer(Modifier.height(6.dp))
        Text(b.status.ifBlank { "状态待确认" }, color = Brand.ink2, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Text(b.amount?.let { "¥" + fmt(it) } ?: "金额待定", color = Brand.red, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // take(10) keeps the leading date part of a timestamp string such as yyyy-MM-ddTHH:mm:ss;
        // a null or blank due date drops the line.
        b.dueDate?.takeIf { it.isNotBlank() }?.let { Text("到期 ${it.take(10)}", color = Brand.ink3, fontSize = 12.sp) }
    }
}

@Composable private fun QualificationInfoCard(b: BusinessApi.Business, qualificationId: Long) {
    CardBox {
        KeyRow("资产编号", "#$qualificationId")
        KeyRow("业务编号", "#${b.id}")
        KeyRow("续费金额", b.renewAmount?.let { "¥" + fmt(it) } ?: "金额待定")
        KeyRow("到期日", b.dueDate?.take(10) ?: "—")
        KeyRow("上次缴费", b.lastPaidAt?.take(10) ?: "—")
    }
}

@Composable private fun DetailSummary(d: BusinessApi.Detail) {
    // Every order not marked paid counts as pending, so 5 orders with 3 paid read 5, 3 and 2.
    val paid = d.orders.count { it.paid }
    CardBox {
        Text("缴费记录 ${d.orders.size} 笔 · 已支付 $paid 笔 · 待支付 ${d.orders.size - paid} 笔", color = Brand.ink2, fontSize = 13.sp)
    }
}

@Composable private fun EmptyOrders() {
    CardBox {
        Text("还没有缴费记录", color = Brand.ink3, fontSize = 13.sp)
    }
}

/** 一笔缴费单：单号、状态、金额、时间；未支付的可去支付。 */
@Composable
internal fun qualificationBusinessCardContent(order: BusinessApi.BizOrder) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("订单 #${order.id}", Modifier.weight(1f), color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // A paid order reads as paid whatever its status text says; an unpaid one shows the server
        // status or the pending fallback.
        Text(if (order.paid) "已支付" else order.status.ifBlank { "待支付" }, color = if (order.paid) Brand.green else Brand.orange, fontSize = 12.5.sp)
    }
    Spacer(Modifier.height(4.dp))
    Text(order.amount?.let { "¥" + fmt(it) } ?: "—", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    // Joins only the parts that exist, so an order with neither date nor note gets an empty text
    // line.
    Text(listOfNotNull(order.createdAt?.take(10), order.note?.takeIf { it.isNotBlank() }).joinToString(" · "), color = Brand.ink3, fontSize = 12.sp)
    // The pay link appears only for unpaid orders that carry a non-blank payUrl.
    if (!order.paid && !order.payUrl.isNullOrBlank()) {
        Text("去支付 ›", color = Brand.blue, fontSize = 13.sp, modifier = Modifier.clickable { openUrl(order.payUrl) }.padding(top = 6.dp))
    }
}

@Composable
internal fun CardBox(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Brand.card, RoundedCornerShape(12.dp)).padding(14.dp)) {
        content()
    }
}

@Composable
private fun Pill(text: String) {
    Text(
        text,
        modifier = Modifier.background(Brand.blueLight, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = Brand.blue, fontSize = 11.sp,
    )
}

@Composable
private fun KeyRow(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(key, color = Brand.ink3, fontSize = 13.sp)
        Text(value, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun TipCard(title: String, desc: String, action: String, onAction: () -> Unit) {
    // The first padding sits outside the background and gives the card a 12dp margin; the second
    // pads its content.
    Column(Modifier.fillMaxWidth().padding(12.dp).background(Brand.card, RoundedCornerShape(12.dp)).padding(18.dp)) {
        Text(title, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(desc, color = Brand.ink3, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(14.dp))
        Button(onClick = onAction, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = Brand.blue)) {
            Text(action, fontSize = 14.sp)
        }
    }
}

/**
 * Drops the decimals for whole amounts and otherwise rounds to two places: 12.0 gives "12" and
 * 12.5 gives "12.50". String.format uses the default locale, so the decimal separator can vary.
 */
private fun fmt(v: Double): String {
    val l = v.toLong()
    return if (v == l.toDouble()) l.toString() else "%.2f".format(v)
}

private fun load(
    scope: CoroutineScope,
    qualificationId: Long,
    setLoading: (Boolean) -> Unit,
    setDetail: (BusinessApi.Detail?) -> Unit,
) {
    // The flag goes true before the request and false only after the detail is stored, so the
    // spinner covers the whole fetch.
    scope.launch { setLoading(true); setDetail(BusinessApi.mine(qualificationId)); setLoading(false) }
}

private fun createBusiness(
    scope: CoroutineScope,
    qualificationId: Long,
    setLoading: (Boolean) -> Unit,
    setDetail: (BusinessApi.Detail?) -> Unit,
) {
    scope.launch {
        setLoading(true)
        // The result of ensure is not inspected; the mine call that follows decides which case the
        // screen shows next.
        BusinessApi.ensure(qualificationId)
        setDetail(BusinessApi.mine(qualificationId))
        setLoading(false)
    }
}
