/*
 * Shows the details of one contract. ContractDetailScreen loads the workspace from WorkspaceCache
 * whenever contractId changes, finds the contract with that id, and picks one state to draw:
 * loading, error, not found, or the contract body. ContractBody works out a paid ratio from the
 * total and paid amounts. It then draws a header with the party and status badge, the two amounts,
 * an optional progress bar, a field list that shows dashes for blank values, and a contact notice
 * that quotes the contract id.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Contract
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Money
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 合同详情：甲方、签订状态/日期、合同合计与实付金额（带实付进度）。
 *
 * 从 WorkspaceCache 取工作台数据，按 contractId 找到对应合同。
 */
@Composable
fun ContractDetailScreen(contractId: Long, onBack: () -> Unit) {
    // Remembered across recompositions. loading starts true so the first frame shows LoadingBox
    // rather than the not-found message.
    var workspace by remember { mutableStateOf<Workspace?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Keyed on contractId, so a new id restarts the load. Resetting loading and error first keeps
    // an earlier failure from showing while the new load runs.
    LaunchedEffect(contractId) {
        loading = true; error = ""
        // Any exception becomes the error text, using its message or a fallback, and finally
        // clears loading whether the fetch worked or not.
        try { workspace = WorkspaceCache.get() }
        catch (e: Exception) { error = e.message ?: "网络异常" }
        finally { loading = false }
    }

    // Recomputed on every recomposition. It is null while the workspace is unset, when its
    // contract list is null, or when no id matches. If ids repeat, the first match wins.
    val contract = workspace?.contracts?.firstOrNull { it.id == contractId }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar(title = "合同详情", onBack = onBack)
        Box(Modifier.fillMaxSize()) {
            // Order matters: loading is checked before the null contract so the not-found box
            // never flashes during a load, and a fetch error outranks not-found.
            when {
                loading -> LoadingBox()
                error.isNotBlank() -> ErrorBox(error)
                contract == null -> ErrorBox("没有找到该合同（可能已删除或权限不足）")
                else -> ContractBody(contract)
            }
        }
    }
}

@Composable
private fun ContractBody(contract: Contract) {
    // 实付进度：合同合计缺失或不大于 0、或实付缺失时不显示进度
    val total = contract.totalAmount
    val paid = contract.paidAmount
    // Example: total 20000 and paid 5000 give 0.25, a quarter-width bar and "25%". Paid 25000
    // gives 1.25, clamped to 1.0. The total > 0 check keeps the division away from zero and
    // negative totals.
    val pct = if (total != null && total > 0 && paid != null) {
        (paid / total).coerceIn(0.0, 1.0)
    } else null

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        DetailSection {
            // 头部：甲方名（粗）+ 签订状态 chip
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name fill the leftover width so the badge stays pinned at
                // the right end.
                Text(
                    contract.party.ifBlank { "合同" },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The colour is chosen from the raw signStatus, not from the fallback label.
                StatusBadge(contract.signStatus.ifBlank { "状态待确认" }, contractStatusColor(contract.signStatus))
            }

            Spacer(Modifier.height(10.dp))
            // 合同合计 / 实付（大号）
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("合同合计", color = Brand.ink3, fontSize = 11.5.sp)
                    Text(Money.yuan(total), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("实付", color = Brand.ink3, fontSize = 11.5.sp)
                    Text(Money.yuan(paid), fontWeight = FontWeight.Bold, fontSize = 20.sp, color = Brand.green)
                }
            }
            if (pct != null) {
                Spacer(Modifier.height(10.dp))
                // The outer box is the rounded track. Its clip also rounds the green fill inside
                // it, which takes pct of the track's width.
                Box(Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(4.dp)).background(Brand.line)) {
                    Box(
                        Modifier.fillMaxWidth(pct.toFloat()).fillMaxHeight().background(Brand.green)
                    )
                }
                Spacer(Modifier.height(4.dp))
                // toInt truncates, so 0.999 shows as 99% and 100% appears only when the ratio
                // reaches 1.0.
                Text("实付进度 ${(pct * 100).toInt()}%", color = Brand.ink3, fontSize = 11.5.sp)
            }
        }

        DetailSection(title = "合同信息") {
            DetailRow("合同号", "#${contract.id}")
            DetailRow("甲方", contract.party.ifBlank { "—" })
            DetailRow("签订状态", contract.signStatus.ifBlank { "—" })
            // A dash replaces any blank result from the date formatters, and the same rule applies
            // to the rows around it.
            DetailRow("签订日期", Dates.day(contract.signDate).ifBlank { "—" })
            DetailRow("到期日期", Dates.day(contract.endDate).ifBlank { "—" })
            DetailRow("登记时间", Dates.dayTime(contract.createdAt).ifBlank { "—" })
            DetailRow("合同合计", Money.yuan(total))
            DetailRow("实付金额", Money.yuan(paid))
        }

        // The contract id is built into the text so the customer can quote it when contacting
        // support.
        NoticeCard(
            title = "合同与发票",
            text = "需要合同原件、补充协议或开票，请联系客服 0000-00000000（报合同号 #${contract.id}）。" +
                "签订状态与实付进度以本页为准，与官网一致。",
            accent = Brand.blue,
        )
        Spacer(Modifier.height(20.dp))
    }
}
