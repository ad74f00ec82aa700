/*
 * Shows the signed-in company's IP rights. The workspace is loaded through WorkspaceCache. Each
 * certificate is mapped to an IpRight row and the rows are sorted. The rows are then narrowed by a
 * kind tab and a due-date chip and shown in one LazyColumn. All screen state is remembered inside
 * IpOverviewRoute. The route passes values, MutableStates or callbacks to the stateless cards and
 * chips below it. The retry counter is the single reload trigger: the error box and the sync
 * coroutine raise it, and it restarts the load effect. When the kind filter is OTHER, the list
 * switches from right cards to certificate cards with a category filter.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Certificate
import com.nortafen.app.data.Dates
import com.nortafen.app.data.IpKind
import com.nortafen.app.data.IpRight
import com.nortafen.app.data.IpRights
import com.nortafen.app.data.IpSummary
import com.nortafen.app.data.Session
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import kotlinx.coroutines.launch

/**
 * 知产总览：企业名下商标 / 专利 / 软著等权利的概况、一键同步、按题材与期限筛选，点条目进详情。
 */
@Composable
fun IpOverviewRoute(onBack: () -> Unit, onLogin: () -> Unit, onIpDetail: (Long) -> Unit) {
    // Without a session the whole route is swapped for the login prompt and returns before any
    // state is remembered, so no workspace load starts.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen("知产管理", "登录后可查看企业名下的商标、专利、软著及其到期与缴费提醒。", onLogin, onBack)
        return
    }
    val scope = rememberCoroutineScope()
    // Load lifecycle: it starts as Loading and goes back to Loading at the start of every reload,
    // so the spinner replaces the list while data is fetched.
    val state = remember { mutableStateOf<IpDataState>(IpDataState.Loading) }
    // Raw certificates are kept next to the mapped rows because the OTHER view and the top-bar
    // count need Certificate fields such as category. They are linked back to rows by matching id.
    val certs = remember { mutableStateOf<List<Certificate>>(emptyList()) }
    // Filled from the workspace profile, or empty when the profile or company is missing. It is
    // handed to ipOverviewSync as the name to sync by.
    val company = remember { mutableStateOf("") }
    // Key of the load effect: every increment reruns the load, and any value above 0 forces a
    // cache bypass.
    val retry = remember { mutableStateOf(0) }
    val kindFilter = remember { mutableStateOf<IpKind?>(null) }
    // Index of the selected due chip in IpDueChips: 0 means no limit, and 1, 2 and 3 map to the
    // urgency tests in the filter below.
    val dueFilter = remember { mutableStateOf(0) }
    // "全部" means no category filter. It is not reset when the kind or due filter changes.
    val category = remember { mutableStateOf("全部") }
    val syncing = remember { mutableStateOf(false) }
    val syncMsg = remember { mutableStateOf("") }

    // A reload after a sync bypasses the workspace cache, so the synced rights show at once.
    LaunchedEffect(retry.value) {
        state.value = IpDataState.Loading
        // The try is an expression, so state becomes either Ok or Failed. company and certs are
        // only overwritten on success and keep their old values after a failed reload.
        state.value = try {
            // The first load (retry 0) may be served from cache. Both the error-box retry and the
            // post-sync reload pass force = true.
            val ws = WorkspaceCache.get(force = retry.value > 0)
            company.value = ws.profile?.company.orEmpty()
            certs.value = ws.certificates
            IpDataState.Ok(IpRights.sort(ws.certificates.map { IpRights.fromCertificate(it) }))
        } catch (e: Exception) {
            IpDataState.Failed(e.message ?: "网络异常")
        }
    }

    // Rows exist only in the Ok state; while loading or failed the filters run on an empty list.
    val all = (state.value as? IpDataState.Ok)?.rows.orEmpty()
    val rows = all.filter { r ->
        (kindFilter.value == null || r.kind == kindFilter.value) && when (dueFilter.value) {
            // Chip 1 keeps urgency 1 or 2, so it also contains everything chip 2 shows. For
            // example, a row with urgency 2 passes chips 0, 1 and 2 but not 3.
            1 -> r.urgency in 1..2
            2 -> r.urgency == 2
            3 -> r.urgency == 3
            else -> true
        }
    }
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("知产管理", onBack) {
            // The count helper gets all certificates and the subset whose id matches a currently
            // filtered row. It returns a lambda that is invoked with the top bar's RowScope.
            CertsScreenTopBarCount(certs.value, certs.value.filter { c -> rows.any { it.id == c.id } }).invoke(this)
            Spacer(Modifier.width(Space.sm))
        }
        // The Failed branch's retry raises the counter, which reloads with the cache bypassed.
        when (val s = state.value) {
            IpDataState.Loading -> LoadingBox()
            is IpDataState.Failed -> ErrorBox(s.msg) { retry.value += 1 }
            is IpDataState.Ok -> {
                // The summary is built from all loaded rows, not the filtered ones, so tab and
                // chip counts stay the same whatever filter is active.
                val summary = IpRights.summary(s.rows)
                // Builds the per-index card renderer once for the filtered rows; a tapped row is
                // opened through IpOpenRightAction with onIpDetail.
                val item = IpOverviewItemContent(rows) { IpOpenRightAction(onIpDetail, it).invoke() }
                LazyColumn(Modifier.fillMaxSize()) {
                    item { IpHeroItem(summary) }
                    item {
                        IpSyncBarItem(syncing.value, syncMsg.value) {
                            // Setting syncing and clearing the message before the launch disables
                            // the button at once and drops the previous result text.
                            syncing.value = true; syncMsg.value = ""
                            // The sync coroutine receives the state holders themselves, so it can
                            // write the message, end the syncing flag and raise retry to reload.
                            scope.launch { ipOverviewSync(company, syncMsg, syncing, retry) }
                        }
                    }
                    item { IpKindTabsItem(summary, kindFilter) }
                    item { IpDueChipsItem(summary, dueFilter) }
                    if (kindFilter.value == IpKind.OTHER) {
                        // 资质类证书：按证书分类筛选，卡片进资质详情。
                        val quals = certs.value.filter { c -> rows.any { it.id == c.id } }
                        // Category counts come from quals before the category filter, so each chip
                        // shows its full count for the current due filter.
                        val counts = quals.groupingBy { it.category }.eachCount().entries.toList()
                        // A selected category that no longer appears in quals yields an empty
                        // list, because the category is never reset.
                        val shownQuals = if (category.value == "全部") quals else quals.filter { it.category == category.value }
                        item {
                            LazyRow(contentPadding = PaddingValues(horizontal = Space.lg), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                                item { CertsScreenAllChip(quals, category)(this) }
                                items(counts.size) { i -> CertsScreenCategoryChip(counts, category)(this, i) }
                            }
                        }
                        items(shownQuals.size) { i -> CertsScreenCertItem(shownQuals, onIpDetail)(this, i) }
                        // Counts the rows matching the shown certificates, so the label follows
                        // the category filter as well.
                        item { IpCountLabelItem(rows.filter { r -> shownQuals.any { it.id == r.id } }) }
                    } else {
                        items(rows.size) { i -> item.invoke(this, i) }
                        item { IpCountLabelItem(rows) }
                    }
                }
            }
        }
    }
}

/** 概况卡：总件数、健康度、最近期限与待办计数。 */
@Composable
internal fun IpHero(sum: IpSummary) {
    CyCard(Modifier.fillMaxWidth().padding(start = Space.lg, end = Space.lg, top = Space.sm, bottom = Space.md)) {
        Column(Modifier.padding(Space.lg)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("${sum.total}", color = Brand.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(" 件知识产权", color = Brand.ink2, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
                Spacer(Modifier.weight(1f))
                // The health colour switches at 80: 80 shows green, 79 shows orange.
                Text("健康度 ${sum.healthPct}%", color = if (sum.healthPct >= 80) Brand.green else Brand.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(6.dp))
            Text(sum.nearestText, color = Brand.ink2, fontSize = 12.5.sp)
            Spacer(Modifier.height(6.dp))
            // Each figure is read straight from the summary; nothing here adds them up.
            Text("30 天内到期 ${sum.expiring} · 已逾期 ${sum.expired} · 审查中 ${sum.pending} · 缺证书 ${sum.noFile}", color = Brand.ink3, fontSize = 11.5.sp)
        }
    }
}

/** 同步卡：按企业名称从登记库同步，显示结果说明。 */
@Composable
internal fun IpSyncBar(syncing: Boolean, syncMessage: String, onSync: () -> Unit) {
    CyCard(Modifier.fillMaxWidth().padding(start = Space.lg, end = Space.lg, bottom = Space.md)) {
        Row(Modifier.padding(horizontal = Space.lg, vertical = Space.md), verticalAlignment = Alignment.CenterVertically) {
            // A blank message falls back to the default prompt, so clearing syncMsg restores it.
            Text(syncMessage.ifBlank { "从登记库同步企业名下的商标、专利与软著" }, color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(Space.sm))
            // The click is disabled while syncing, so this button cannot start a second sync
            // before the first ends.
            Text(if (syncing) "同步中…" else "一键同步", color = if (syncing) Brand.ink3 else Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(enabled = !syncing, onClick = onSync).padding(4.dp))
        }
    }
}

/** 题材页签：全部 + 各题材（带件数）。 */
@Composable
internal fun IpKindTabs(summary: IpSummary, selected: IpKind?, onSelect: (IpKind?) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Space.lg), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        CertChip("全部 ${summary.total}", selected == null) { onSelect(null) }
        // Kinds with no rows get no tab. Tabs follow IpKind declaration order.
        IpKind.values().filter { (summary.byKind[it] ?: 0) > 0 }.forEach { k ->
            CertChip("${k.label} ${summary.byKind[k] ?: 0}", selected == k) { onSelect(k) }
        }
    }
}

/** 期限筛选：0 全部、1 90 天内、2 30 天内、3 已逾期。 */
@Composable
internal fun IpDueChips(summary: IpSummary, selected: Int, onSelect: (Int) -> Unit) {
    // The list index is the due filter value the route tests, so the order of these pairs must
    // match the urgency checks in the route.
    val chips = listOf("不限期限" to summary.total, "90 天内" to summary.due90, "30 天内" to summary.expiring, "已逾期" to summary.expired)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Space.lg, vertical = Space.sm), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // The first chip shows only its label; the others append their count.
        chips.forEachIndexed { i, (label, n) -> CertChip(if (i == 0) label else "$label $n", selected == i) { onSelect(i) } }
    }
}

/** 知产条目卡：题材 / 状态、名称、号码与类别、下次期限（按紧急程度着色）。 */
@Composable
internal fun IpCard(right: IpRight, onClick: () -> Unit) {
    CyCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PillTag(right.kind.label, right.kind.tint, right.kind.bg)
                Spacer(Modifier.width(6.dp))
                StatusBadge(right.status.label, right.status.color)
                Spacer(Modifier.weight(1f))
                // Rights that canUploadCert flags get an orange "缺证书" marker.
                if (right.canUploadCert) Text("缺证书", color = Brand.orange, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(right.name, color = Brand.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank regNo or category values are dropped before joining. If both are blank, no
            // meta line is drawn.
            val meta = listOf(right.regNo, right.category).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, color = Brand.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // Colour by urgency: 3 red, 2 orange, 1 blue, anything else the neutral ink.
            val tone = when (right.urgency) { 3 -> Brand.red; 2 -> Brand.orange; 1 -> Brand.blue; else -> Brand.ink2 }
            // A negative daysLeft is shown with its sign flipped: -5 gives "已逾期 5 天" and 12 gives
            // "12 天后". A null daysLeft shows only dueLabel.
            Text(right.dueLabel + (right.daysLeft?.let { if (it < 0) " · 已逾期 ${-it} 天" else " · $it 天后" } ?: ""), color = tone, fontSize = 12.sp)
        }
    }
}

/** 资质证书卡：名称、证书号 / 分类、状态与到期日。 */
@Composable
internal fun CertCard(cert: Certificate, onClick: () -> Unit) {
    CyCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cert.displayName, color = Brand.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The status badge appears only for a non-blank status.
                if (cert.status.isNotBlank()) StatusBadge(cert.status, certStatusColor(cert.status))
            }
            // Blank number and category are skipped; if both are blank a dash is shown.
            Text(listOf(cert.no, cert.category).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }, color = Brand.ink3, fontSize = 12.sp)
            // The expired flag wins over the date. A blank formatted date shows as a dash.
            Text(if (cert.expired) "已过期" else "到期 ${Dates.day(cert.expireDate).ifBlank { "—" }}", color = if (cert.expired) Brand.red else Brand.ink2, fontSize = 12.sp)
        }
    }
}
