/*
 * Shows the signed-in user's contract list. The screen loads a Workspace from WorkspaceCache
 * inside a LaunchedEffect keyed on reloadKey, and turns loading, error, profile and contract count
 * into a PageState. PortfolioPage receives that state and renders a LazyColumn of ContractCard
 * rows followed by a footer. Retry increments reloadKey, which restarts the effect; from then on
 * WorkspaceCache.get receives true instead of false. Each card reports its contract id through
 * onOpenContract.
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
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Contract
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Money
import com.nortafen.app.data.Session
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.PageState
import com.nortafen.app.ui.components.PortfolioPage
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/** 我的合同列表。 */
@Composable
fun ContractsScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenContract: (Long) -> Unit,
    onVerifyClick: () -> Unit = { openUrl("https://www.portal.example/shared-verify.html") },
) {
    // When there is no session, the screen shows NeedLoginScreen and returns before any state is
    // remembered or any load starts.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen("我的合同", "登录后可查看合同签署状态与实付进度。", onOpenLogin, onBack)
        return
    }
    var workspace by remember { mutableStateOf<Workspace?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Starts at 0, so the first load passes false to WorkspaceCache.get. Every retry increments
    // it, so later loads pass true; after two retries it is 2 and still passes true.
    var reloadKey by remember { mutableStateOf(0) }

    // Each change of reloadKey cancels a running load and starts a new one. Resetting loading and
    // error first lets a retry clear the previous failure. The finally block ends the loading
    // state after success and after failure alike.
    LaunchedEffect(reloadKey) {
        loading = true
        error = ""
        try {
            workspace = WorkspaceCache.get(reloadKey > 0)
        } catch (e: Exception) {
            // A failure with a null message falls back to the generic network text.
            error = e.message ?: "网络异常"
        } finally {
            loading = false
        }
    }

    // While workspace is null, either during loading or after a failure, the list is empty, so no
    // cards and no count are shown.
    val contracts = workspace?.contracts ?: emptyList()
    // gated and empty can never both be true: one requires a null profile, the other a
    // non-null one.
    val pageState = PageState(
        loading = loading,
        error = error,
        // 加载成功但没有档案时提示绑定
        gated = !loading && error.isBlank() && workspace?.profile == null,
        empty = workspace?.profile != null && contracts.isEmpty(),
    )
    // Retry only bumps reloadKey, so the reload runs entirely through the LaunchedEffect above.
    PortfolioPage(
        title = "我的合同",
        state = pageState,
        "我的合同",
        emptyHint = "还没有合同记录",
        emptyReason = "签署后的合同会显示签署状态与实付进度；如需补寄请联系客服 000-00000000。",
        onRetry = { reloadKey++ },
        onVerify = onVerifyClick,
        onBack = onBack,
        trailing = {
            if (contracts.isNotEmpty()) {
                // The count appears only when at least one contract exists; for three contracts it
                // reads "3 份".
                Text("${contracts.size} 份", fontSize = 12.5.sp, color = Brand.ink3)
            }
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize().diffuseBackground(),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // The click handler reads the id of the same index it renders, so each card opens its
            // own contract.
            items(contracts.size) { index ->
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    ContractCard(contracts[index]) { onOpenContract(contracts[index].id) }
                }
            }
            // The attribution footer is appended after the last contract row.
            item { PoweredByNortafen() }
        }
    }
}

/**
 * Builds one tappable contract card with three parts. The top row holds the party name and a
 * status badge; a blank party or status shows a generic label. The badge colour is taken from the
 * raw status, so a blank status gets the fallback colour. A subtitle line follows, then the total
 * and paid amounts side by side.
 */
@Composable
private fun ContractCard(contract: Contract, onClick: () -> Unit) {
    CyCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    contract.party.ifBlank { "合同" },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                StatusBadge(
                    text = contract.signStatus.ifBlank { "状态待确认" },
                    color = contractStatusColor(contract.signStatus),
                )
            }
            Spacer(Modifier.height(6.dp))
            // Dates that are null are skipped, so separators appear only between parts that exist.
            // For example, id 42 with only a sign date gives "#42 · <day> 签署".
            val sub = buildList {
                add("#${contract.id}")
                contract.signDate?.let { add("${Dates.day(it)} 签署") }
                contract.endDate?.let { add("${Dates.day(it)} 到期") }
            }.joinToString(" · ")
            Text(sub, fontSize = 12.sp, color = Brand.ink3)
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("合同合计", fontSize = 11.5.sp, color = Brand.ink3)
                    Text(Money.yuan(contract.totalAmount), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("实付", fontSize = 11.5.sp, color = Brand.ink3)
                    Text(Money.yuan(contract.paidAmount), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Brand.green)
                }
            }
        }
    }
}

/**
 * Matches exact status strings only. Any other text, including a blank status, falls through to
 * ink2.
 */
fun contractStatusColor(status: String): Color = when (status) {
    "已签署" -> Brand.green
    "待签署" -> Brand.orange
    "已作废" -> Brand.ink3
    else -> Brand.ink2
}

/** 列表末尾的署名行。 */
@Composable
private fun PoweredByNortafen() {
    // Centres the attribution text across the full width with lg spacing above and below.
    Box(Modifier.fillMaxWidth().padding(vertical = Space.lg), contentAlignment = Alignment.Center) {
        Text("Powered by Nortafen", color = Brand.ink3, fontSize = 11.sp)
    }
}
