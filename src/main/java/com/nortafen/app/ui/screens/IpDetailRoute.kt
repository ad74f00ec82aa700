/*
 * Shows the detail page for one IP right, picked by id, behind a login check. A LaunchedEffect
 * looks the id up among the cached workspace certificates and turns a match into an IpRight. For
 * patents only, it then loads fee records into feeState. The loading, error and ip states decide
 * which branch the page shows. Once loading ends, an OTHER-kind right is handed to
 * CertDetailScreen, and any other kind becomes a LazyColumn of section items. The internal
 * composables below each draw one section from an IpRight or a FeeUiState.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.IpKind
import com.nortafen.app.data.IpRight
import com.nortafen.app.data.IpRightStatus
import com.nortafen.app.data.IpRights
import com.nortafen.app.data.PatentFeeApi
import com.nortafen.app.data.Session
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.platform.formatFixed
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 知产详情：概况、期限与办理入口、（专利）缴费记录、权利信息、待补信息、办理记录、证书文件与数据来源。
 * 资质类（题材为「其他」）的条目按资质详情显示。
 */
@Composable
fun IpDetailRoute(
    id: Long,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onGoAssetBusiness: (IpRight) -> Unit,
    onNeedMore: () -> Unit,
) {
    // The check runs before any state is remembered, so a logged-out user sees only the prompt and
    // no lookup starts.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen("知产详情", "登录后可查看该权利的期限、缴费记录与证书文件。", onLogin, onBack)
        return
    }
    var ip by remember { mutableStateOf<IpRight?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // ErrorBox's retry action increments this value, and that reruns the effect keyed on it.
    var retry by remember { mutableStateOf(0) }
    // This stays Loading unless the loaded right is a patent, which is the only case that shows
    // the fee block.
    val feeState = remember { mutableStateOf<FeeUiState>(FeeUiState.Loading) }

    // A change of id or retry cancels the running lookup and starts a new one.
    LaunchedEffect(id, retry) {
        loading = true; error = ""
        try {
            // If no certificate has this id, ip is set to null and the not-found message is shown.
            val cert = WorkspaceCache.get().certificates.firstOrNull { it.id == id }
            ip = cert?.let { IpRights.fromCertificate(it) }
            if (cert == null) error = "没有找到该条目（可能已删除或权限不足）"
        } catch (e: Exception) {
            error = e.message ?: "网络异常"
        } finally {
            // loading is cleared before the fee fetch starts, so the sections appear while the fee
            // block still reads Loading.
            loading = false
        }
        // 专利：按专利号从年费记录里找这件的缴费单。
        val right = ip
        if (right?.kind == IpKind.PATENT) {
            feeState.value = FeeUiState.Loading
            val r = PatentFeeApi.mine()
            // The result is checked first. A failed call while logged out gives NeedLogin, and any
            // other failure gives Failed with the returned error or the default message.
            feeState.value = when {
                // Only records whose patent number matches regNo, as judged by sameNo, are kept.
                r.ok -> FeeUiState.Ok(r.records.filter { PatentFeeApi.sameNo(it.patentNo, right.regNo) })
                !Session.isLoggedIn() -> FeeUiState.NeedLogin
                else -> FeeUiState.Failed(r.error ?: "记录读取失败")
            }
        }
    }

    val right = ip
    // While loading, even an OTHER right shows the generic column with LoadingBox. The handoff to
    // CertDetailScreen happens only after loading ends.
    if (!loading && right?.kind == IpKind.OTHER) {
        CertDetailScreen(id, onBack)
        return
    }
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("知产详情", onBack)
        when {
            loading -> LoadingBox()
            // A null right with a blank error still lands here, so the page never tries to draw
            // sections without a right.
            error.isNotBlank() || right == null -> ErrorBox(error) { retry++ }
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = Space.md)) {
                item { IpDetailHeroItem(right) }
                item { IpDueBlockItem(right, onOpenAdvisor = onNeedMore, onOpenPatentFee = onGoAssetBusiness) }
                if (right.kind == IpKind.PATENT) item { IpFeeRecordBlockItem(onNeedMore, feeState) }
                item { IpRightsBlockItem(right) }
                // This item appears if either flag is set. IpMismatchBlock then checks each flag
                // on its own.
                if (right.hasMissingInfo || right.registrantMismatch) item { IpMismatchBlockItem(right) }
                item { IpTraceBlockItem(right) }
                item { IpFileBlockItem(right) }
                item { IpSourceLineItem(right) }
            }
        }
    }
}

/** 详情头：题材、状态、名称与号码。 */
@Composable
internal fun IpDetailHero(ip: IpRight) {
    DetailSection {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PillTag(ip.kind.label, ip.kind.tint, ip.kind.bg)
            Spacer(Modifier.width(6.dp))
            StatusBadge(ip.status.label, ip.status.color)
        }
        Spacer(Modifier.height(8.dp))
        Text(ip.name, color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining. For example, "A" and "B" give "A · B", "A" and
        // "" give "A", and two blanks give no text at all.
        val meta = listOf(ip.regNo, ip.category).filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotBlank()) Text(meta, color = Brand.ink3, fontSize = 12.5.sp)
    }
}

/** 期限：下次到期、剩余天数与下一步；按钮去办理（专利缴费）或咨询顾问。 */
@Composable
internal fun IpDueBlock(ip: IpRight, onOpenFee: () -> Unit) {
    DetailSection("期限") {
        Text(ip.dueLabel, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // A null daysLeft shows no line. For example, d = -5 shows "已逾期 5 天" in red, d = 30 shows
        // in orange, and d = 31 shows in ink2.
        ip.daysLeft?.let { d ->
            Text(if (d < 0) "已逾期 ${-d} 天" else "还剩 $d 天", color = if (d < 0) Brand.red else if (d <= 30) Brand.orange else Brand.ink2, fontSize = 13.sp)
        }
        if (ip.status.next.isNotBlank()) Text("下一步：${ip.status.next}", color = Brand.ink3, fontSize = 12.sp)
        Spacer(Modifier.height(Space.md))
        // Only a patent that is not REJECTED gets the fee label. Both labels call the same
        // onOpenFee.
        val fee = ip.kind == IpKind.PATENT && ip.status != IpRightStatus.REJECTED
        GhostButton(if (fee) "办理年费缴纳" else "咨询顾问", onOpenFee, Modifier.fillMaxWidth())
    }
}

/** 缴费记录（专利年费）。 */
@Composable
internal fun IpFeeRecordBlock(feeState: FeeUiState, onOpenAdvisor: () -> Unit) {
    DetailSection("缴费记录") {
        when (feeState) {
            FeeUiState.Loading -> Text("读取中…", color = Brand.ink3, fontSize = 12.5.sp)
            FeeUiState.NeedLogin -> Text("登录后可查看缴费记录", color = Brand.ink3, fontSize = 12.5.sp)
            is FeeUiState.Failed -> {
                Text(feeState.msg, color = Brand.red, fontSize = 12.5.sp)
                Text("咨询顾问 →", color = Brand.blue, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onOpenAdvisor).padding(vertical = 4.dp))
            }
            is FeeUiState.Ok -> {
                // Orders from all matching records are merged and sorted by yearNo in ascending
                // order. Each row shows the amount to two decimals, the pay status, and the paid
                // date when there is one.
                val orders = feeState.records.flatMap { it.orders }.sortedBy { it.yearNo }
                // When the list is empty, only this text shows, because the forEach below draws
                // nothing.
                if (orders.isEmpty()) Text("还没有缴费记录", color = Brand.ink3, fontSize = 12.5.sp)
                orders.forEach { o ->
                    DetailRow("第 ${o.yearNo} 年", "¥${formatFixed(o.totalAmount, 2)} · ${o.payStatus}" + (o.paidDate?.let { " · $it" } ?: ""))
                }
            }
        }
    }
}

/** 权利信息。 */
@Composable
internal fun IpRightsBlock(ip: IpRight) {
    DetailSection("权利信息") {
        // Any missing date is shown as "—" rather than hiding the row.
        DetailRow("申请日", ip.applyDate ?: "—")
        DetailRow("授权 / 注册日", ip.grantDate ?: "—")
        DetailRow("保护期至", ip.expireDate ?: "—")
        if (ip.registrant.isNotBlank()) DetailRow("权利人", ip.registrant)
        if (ip.category.isNotBlank()) DetailRow("类别", ip.category)
    }
}

/** 待补信息 / 权利人不一致提示。 */
@Composable
internal fun IpMismatchBlock(ip: IpRight) {
    // Both notices can show at once, the mismatch notice first.
    if (ip.registrantMismatch) NoticeCard("权利人与企业名称不一致", "请核对权利人信息，必要时办理变更。", Brand.orange)
    if (ip.hasMissingInfo) NoticeCard("信息待补全", "名称或号码缺失，同步或联系顾问补录。", Brand.orange)
}

/** 办理记录：关联订单与项目。 */
@Composable
internal fun IpTraceBlock(ip: IpRight) {
    // If there is neither an order nor a project, no section is drawn.
    if (ip.orderNo == null && ip.projectName == null) return
    DetailSection("办理记录") {
        ip.orderNo?.let { DetailRow("订单", it) }
        ip.projectName?.let { DetailRow("项目", it) }
    }
}

/** 证书文件与其他附件。 */
@Composable
internal fun IpFileBlock(ip: IpRight) {
    DetailSection("证书文件") {
        // The placeholder shows only when there is no main file and there are no extra documents.
        if (ip.fileName == null && ip.docs.isEmpty()) Text("还没有证书文件", color = Brand.ink3, fontSize = 12.5.sp)
        ip.fileName?.let { name ->
            Text(name + (ip.fileSize?.let { " · $it" } ?: ""), color = Brand.ink, fontSize = 13.sp)
            // The certificate link needs both a fileName and a non-blank certUrl.
            if (!ip.certUrl.isNullOrBlank()) Text("打开证书 →", color = Brand.blue, fontSize = 13.sp,
                modifier = Modifier.clickable { openUrl(ip.certUrl) }.padding(vertical = 4.dp))
        }
        ip.docs.forEach { doc ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(doc.name, color = Brand.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Every document is listed by name, but only openable ones get a link.
                if (doc.openable) Text("打开 →", color = Brand.blue, fontSize = 13.sp, modifier = Modifier.clickable { openUrl(doc.url) })
            }
        }
    }
}

/** 数据来源与更新日期。 */
@Composable
internal fun IpSourceLine(ip: IpRight) {
    // The update date is added only when updatedAt is not null.
    Text("数据来源：${ip.source.label}" + (ip.updatedAt?.let { " · 更新于 $it" } ?: ""), color = Brand.ink3, fontSize = 11.5.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = Space.md))
}
