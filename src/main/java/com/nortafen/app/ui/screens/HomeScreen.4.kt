package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

// The to-do card on the home screen and its single-row item.
@Composable private fun TodoCard(
    todo: NortafenApi.TodoCounts,
    onOpenOrders: () -> Unit,
    onOpenBusiness: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.lg)) {
        CyCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Space.md)) {
                Text("我的待办", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Space.sm))

                // A row appears only for a positive count; zero or negative hides it. When both
                // counts are zero, the card still shows, with only its heading.
                if (todo.unpaidOrders > 0) {
                    TodoRow(
                        title = "待付款订单",
                        count = todo.unpaidOrders,
                        action = "去支付",
                        color = Brand.red,
                        onClick = onOpenOrders,
                    )
                }
                if (todo.expiringBiz > 0) {
                    TodoRow(
                        title = "30 天内到期的业务",
                        count = todo.expiringBiz,
                        action = "去续费",
                        color = Brand.orange,
                        onClick = onOpenBusiness,
                    )
                }
            }
        }
    }
}

/**
 * The count takes the caller's color; the action text is always blue.
 */
@Composable private fun TodoRow(
    title: String,
    count: Int,
    action: String,
    color: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the 8dp above and below the text also respond to taps;
    // swapping the order would shrink the tap area to the text alone.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 0.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the title all leftover width, pushing the count and action to the right
        // edge.
        Text(title, Modifier.weight(1f), color = Brand.ink, fontSize = 13.sp)
        Text(count.toString(), color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(Space.sm))
        Text("$action ›", color = Brand.blue, fontSize = 12.sp)
    }
}
