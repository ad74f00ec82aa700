/*
 * Shows the signed-in user's orders filtered by a status tab, loading them from NortafenApi ten at
 * a time. A LaunchedEffect keyed on the status and a retry counter clears the list, fetches the
 * profile once if it is missing, and loads the first page. loadMore then appends later pages,
 * using the current row count as the offset. The body shows a loading, error, empty or list view,
 * and OrderCard draws each row. Guests see NeedLoginScreen instead, and none of the list state is
 * created for them.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Money
import com.nortafen.app.data.Order
import com.nortafen.app.data.Profile
import com.nortafen.app.data.Session
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.orderStatusColor
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * This is the request limit and also the end test: a page shorter than PAGE sets done. For
 * example, 10 rows leaves done false, while 7 rows sets it true.
 */
private const val PAGE = 10

/** 我的订单，按状态分段。未登录者被引导登录。 */
@Composable
fun OrdersScreen(onOpenOrder: (Long) -> Unit, onOpenLogin: () -> Unit) {
    // This check runs before any remember call, so the early return means guests never allocate
    // the state below.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen(
            title = "我的订单",
            desc = "登录后可查看订单进度、支付与交付情况。",
            onOpenLogin = onOpenLogin,
        )
        return
    }

    // The default tab label; the empty-state text compares against this same literal to choose its
    // wording.
    var status by remember { mutableStateOf("全部") }
    var rows by remember { mutableStateOf(emptyList<Order>()) }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // This counter carries no data; ErrorBox increments it only to re-run the first-page effect.
    var reloadKey by remember { mutableStateOf(0) }
    var done by remember { mutableStateOf(false) }
    var profile by remember { mutableStateOf<Profile?>(null) }
    val scope = rememberCoroutineScope()

    // 切换状态（或重试）时重置列表并加载第一页
    LaunchedEffect(status, reloadKey) {
        // Rows are cleared before fetching so the previous tab's orders are not shown, and done is
        // reset so loadMore works again.
        loading = true; error = ""; done = false; rows = emptyList()
        // The profile is fetched only while it is null, so switching tabs reuses it. A failed
        // fetch is swallowed, and fetchOrders then receives a null id.
        if (profile == null) {
            try { profile = NortafenApi.fetchProfile() } catch (e: Exception) { profile = null }
        }
        try {
            val (list, count) = NortafenApi.fetchOrders(status, profile?.id, PAGE, 0)
            rows = list; total = count; done = list.size < PAGE
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { if (isActive) loading = false }
    }

    fun loadMore() {
        // This blocks overlapping page requests, requests after the last page, and requests while
        // the first page is still loading.
        if (loadingMore || done || loading) return
        loadingMore = true
        scope.launch {
            try {
                val asked = status
                // The offset is the number of rows already shown: with 10 rows loaded, this asks
                // for the next 10 starting at offset 10.
                val (more, _) = NortafenApi.fetchOrders(asked, profile?.id, PAGE, rows.size)
                // The done test matches the first page: fewer than PAGE new rows means no more to
                // fetch.
                if (asked == status) { rows = rows + more; done = more.size < PAGE }
            } catch (e: Exception) { error = e.message ?: "加载失败" }
            finally { loadingMore = false }
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("我的订单") {
            if (total > 0) Text("$total 单", color = Brand.ink3, fontSize = 12.5.sp)
        }

        // 状态分段
        LazyRow(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The tabs come from Order.ALL_STATUS. Clicking one changes status, which restarts the
            // LaunchedEffect and reloads from offset 0.
            items(Order.ALL_STATUS.size) { i ->
                val s = Order.ALL_STATUS[i]
                val on = status == s
                Box(
                    Modifier.clip(RoundedCornerShape(Radius.pill))
                        .background(if (on) Brand.blue else Color.White)
                        .border(1.dp, if (on) Brand.blue else Brand.line, RoundedCornerShape(Radius.pill))
                        .clickable { status = s }
                        .padding(horizontal = Space.lg, vertical = 7.dp),
                ) { Text(s, color = if (on) Color.White else Brand.ink, fontSize = 13.5.sp) }
            }
        }

        Box(Modifier.fillMaxSize()) {
            when {
                loading -> LoadingBox()
                // Retry only bumps reloadKey and does not reset the tab itself.
                error.isNotBlank() -> ErrorBox(error) { reloadKey++ }
                rows.isEmpty() -> EmptyBox(
                    if (status == "全部") "还没有订单" else "没有「$status」的订单",
                    "去企服市场挑一个服务，下单后进度都在这里查。",
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize().diffuseBackground(),
                    verticalArrangement = Arrangement.spacedBy(Space.md),
                ) {
                    // Each card passes only the order id upward; navigation is left to the caller.
                    items(rows.size) { i ->
                        val o = rows[i]
                        OrderCard(o) { onOpenOrder(o.id) }
                    }
                    item {
                        // The footer always follows the rows and receives loadMore as its
                        // callback; done is also gated on the list being non-empty.
                        LoadMoreFooter(loading = loadingMore, done = done && rows.isNotEmpty()) { loadMore() }
                    }
                }
            }
        }
    }
}

/**
 * Draws one order as a card with title and status, then id, quantity and creation time, then
 * amount and a payment label.
 */
@Composable
internal fun OrderCard(o: Order, onClick: () -> Unit) {
    CyCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Text(o.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // A blank status is shown as a dash, while the badge colour is still looked up
                // from the raw value.
                StatusBadge(o.status.ifBlank { "—" }, orderStatusColor(o.status))
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("订单号 #${o.id} · 数量 ${o.qty}", color = Brand.ink3, fontSize = 12.sp)
                Text(Dates.dayTime(o.createdAt), color = Brand.ink3, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(Money.yuan(o.amount), color = Brand.red, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        o.paid -> "已支付"
                        o.needPay -> "待支付 →"
                        else -> o.status
                    },
                    color = if (o.needPay) Brand.orange else Brand.blue,
                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
