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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.ExpiryReminder
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/** "消息中心" — a pull-to-query reminder surface. Every number below is
 *  re-fetched from the backend/local store on open (and on retry). Nothing
 *  here is dismissable or "marked read". */
@Composable
fun MessagesScreen(
    onBack: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenBusiness: () -> Unit,
    onOpenDemands: () -> Unit,
) {
    var todo by remember { mutableStateOf(NortafenApi.TodoCounts()) }
    // Each pair holds a name and its remaining days, which can be negative once the item has
    // passed its expiry date.
    var expiring by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf("") }
    // Used only as the LaunchedEffect key, so every increment from the error box's retry starts a
    // fresh load.
    var reload by remember { mutableStateOf(0) }
    // Called directly in the body rather than remembered, so the value is read again on every
    // recomposition of this screen.
    val notifyEnabled = SystemUi.areNotificationsEnabled()

    // Runs on first composition and again whenever reload changes. A new key cancels any load
    // still in flight before starting over.
    LaunchedEffect(reload) {
        // Clearing errorMsg here matters on retry, because otherwise the error branch would still
        // be chosen once loading turns false.
        loading = true
        errorMsg = ""
        try {
            // If this call throws, expiring keeps its previous list because the next line never
            // runs.
            todo = NortafenApi.fetchTodoCounts()
            // Sorting ascending by days puts the most urgent first. For example, values of 5, -2
            // and 0 are shown in the order -2, 0, 5.
            expiring = ExpiryReminder.readItems().sortedBy { it.second }
        } catch (e: Exception) {
            // Falls back to the fixed text only when the exception's message is null.
            errorMsg = e.message ?: "网络异常"
        } finally {
            // Runs whether the load succeeded or failed, so the spinner never stays up after an
            // attempt.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("消息中心", onBack)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: while loading, neither an old error nor old data is shown.
            when {
                loading -> LoadingBox()
                errorMsg.isNotBlank() -> ErrorBox(errorMsg) { reload++ }
                else -> LazyColumn(
                    contentPadding = PaddingValues(vertical = Space.md),
                    verticalArrangement = Arrangement.spacedBy(Space.md),
                ) {
                    // One badge row per Todo bucket. A non-zero count is a reminder, not an
                    // unread notification — tapping hands off to the matching screen.
                    item {
                        com.nortafen.app.ui.components.CyCard {
                            Column(Modifier.padding(Space.md), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                                Text("待办提醒", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                MsgRow("待确认收货", todo.unpaidOrders, "维修完成，等你签收入账", Brand.cyan, onOpenOrders)
                                MsgRow("待验收款项", todo.expiringBiz, "签收后仍需你最终确认", Brand.orange, onOpenBusiness)
                                MsgRow("新需求单", todo.demands, "有新单可接", Brand.green, onOpenDemands)
                            }
                        }
                    }
                    // The whole expiry card is left out when the local store has no items.
                    if (expiring.isNotEmpty()) item { ExpiringSection(expiring, onOpenBusiness) }
                    item { NotificationHint(notifyEnabled) }
                    item {
                        Text(
                            "提醒仅在打开本页时刷新",
                            modifier = Modifier.padding(horizontal = Space.md),
                            color = Brand.ink3, fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each row draws a thin accent bar, the title and hint, then the count. A count of 0 is drawn in
 * the muted ink3 color, and any positive count uses the row's accent color.
 */
@Composable
private fun MsgRow(title: String, count: Int, hint: String, accent: Color, onClick: () -> Unit) =
    com.nortafen.app.ui.components.CyCard(Modifier.fillMaxWidth(), onClick) {
        Row(
            Modifier.padding(Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(4.dp).height(34.dp).clip(RoundedCornerShape(2.dp))
                    .background(accent),
            )
            Spacer(Modifier.width(Space.md))
            // The weight lets the title column take the leftover width, which pushes the count and
            // arrow to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                Text(hint, color = Brand.ink3, fontSize = 11.5.sp)
            }
            Text(
                count.toString(), color = if (count > 0) accent else Brand.ink3,
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(Space.sm))
            Text("›", color = Brand.ink3, fontSize = 18.sp)
        }
    }

/** 即将到期：本地缓存的到期主体，剩余天数少的在前；点任一行进业务列表。 */
@Composable
private fun ExpiringSection(items: List<Pair<String, Int>>, onOpenBusiness: () -> Unit) =
    com.nortafen.app.ui.components.CyCard {
        Column(Modifier.padding(Space.md), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            Text("即将到期", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Every row opens the same business list; the row's name is not passed on.
            items.forEach { (name, days) ->
                Row(Modifier.fillMaxWidth().clickable { onOpenBusiness() }, verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = Brand.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // The label has three cases. Days of -3 read as overdue by 3, 0 reads as due
                    // today, and 4 reads as 4 days left. The color is red for any value up to 7,
                    // overdue ones included, and orange from 8 upward.
                    Text(
                        if (days < 0) "已到期 ${-days} 天" else if (days == 0) "今天到期" else "还有 $days 天到期",
                        color = if (days <= 7) Brand.red else Brand.orange, fontSize = 12.sp,
                    )
                }
            }
        }
    }

/** 系统通知关着时提示去打开，否则到期提醒推不出来；已打开则不显示。 */
@Composable
private fun NotificationHint(enabled: Boolean) {
    // When notifications are on, this returns before emitting anything, so the card takes no space
    // in the list.
    if (enabled) return
    // Tapping the card opens the system notification settings through SystemUi.
    com.nortafen.app.ui.components.CyCard(Modifier.fillMaxWidth(), { SystemUi.openNotificationSettings() }) {
        Row(Modifier.padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("通知未开启", color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                Text("打开后才能按时收到到期提醒", color = Brand.ink3, fontSize = 11.5.sp)
            }
            Text("去开启 ›", color = Brand.blue, fontSize = 12.5.sp)
        }
    }
}
