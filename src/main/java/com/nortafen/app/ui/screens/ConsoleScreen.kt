/*
 * Assembles the console dashboard as one LazyColumn. ConsoleScreen loads the workspace, up to 50
 * orders and the company extras for the current account, and derives the counts and sums the cards
 * need. It passes these, with its callbacks, through ConsoleListContent into addConsoleItems,
 * which adds the header, company card, resource cards, to-do, service and shortcut items in that
 * order. Every entry key from the resource cards and shortcuts goes through ConsoleEntryNavigator
 * to openConsoleEntry, which calls the matching callback. The recent-use list and the shortcut
 * expansion flag are saveable state shared with the shortcut grid, and a title/URL pair drives the
 * QR dialog composed at the end.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Account
import com.nortafen.app.data.Business
import com.nortafen.app.data.CompanyExtras
import com.nortafen.app.data.CompanyHomeApi
import com.nortafen.app.data.IpRights
import com.nortafen.app.data.IpSummary
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Order
import com.nortafen.app.data.Planner
import com.nortafen.app.data.Profile
import com.nortafen.app.data.Project
import com.nortafen.app.data.ServiceGroup
import com.nortafen.app.data.Session
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.platform.todayIsoDate
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Overlay
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

/**
 * 控制台：企业卡（企业与实名状态）、资源卡（项目 / 业务 / 知产 / 需求）、待办、服务群与规划师、快捷入口。
 * 未实名时资源卡只显示「—」，待办只给实名入口。
 */
@Composable
fun ConsoleScreen(
    onOrders: () -> Unit,
    onDemands: () -> Unit,
    onProjects: () -> Unit,
    onTasks: () -> Unit,
    onContracts: () -> Unit,
    onCerts: () -> Unit,
    onAiChat: () -> Unit,
    onPatentFee: () -> Unit,
    onTmApplicants: () -> Unit,
    onMessages: () -> Unit,
    onBusiness: () -> Unit,
    onDemandPost: () -> Unit,
    onDemandMarket: () -> Unit,
    onAdvisors: () -> Unit,
    onMarket: () -> Unit,
    onSolutionShare: () -> Unit,
    onSearch: (String) -> Unit,
    onCompanyProfile: () -> Unit,
    onRealnameVerify: () -> Unit,
    onAdvisor: (Long) -> Unit,
    onLogin: () -> Unit,
) {
    // Read on each composition. The effect below is keyed on its id, so an account change reloads
    // everything.
    val account = Session.account()
    var ws by remember { mutableStateOf<Workspace?>(null) }
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    var loadError by remember { mutableStateOf("") }
    val extras = remember { mutableStateOf<CompanyExtras?>(null) }
    // Saved with the back stack entry, so 最近使用 is still there when the user comes back.
    val recent = rememberSaveable { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Holds a title and a QR image address; a blank address means no dialog is shown.
    val qrDialog = remember { mutableStateOf("" to "") }
    // Saveable, so an expanded shortcut grid stays expanded when the user comes back.
    val showAllShortcuts = rememberSaveable { mutableStateOf(false) }

    // Keyed on the account, so logging in or out reloads the dashboard.
    LaunchedEffect(account?.id) {
        // Everything is reset before loading, so a new account never briefly shows the previous
        // account's workspace, orders or extras.
        ws = null; orders = emptyList(); extras.value = null; loadError = ""
        // With no account the reset state stays, and the cards render their logged-out forms.
        if (account == null) return@LaunchedEffect
        try {
            // Only a workspace failure reaches the catch and sets loadError. The two calls after
            // it fail quietly on their own.
            val w = WorkspaceCache.get()
            ws = w
            // 订单与企业附加信息失败不挡控制台，只少了对应数字
            orders = runCatching { NortafenApi.fetchOrders(profileId = w.profile?.id, limit = 50).first }.getOrDefault(emptyList())
            // Passes 0 as the profile id when the workspace has no profile.
            extras.value = runCatching { CompanyHomeApi.fetch(w.profile?.id ?: 0L, account.id) }.getOrNull()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            loadError = e.message ?: "加载失败"
        }
    }

    val profile = ws?.profile
    // False while the workspace is still missing, as well as when the workspace is unverified.
    val verified = ws?.verified == true
    val projects = ws?.projects.orEmpty()
    val businesses = ws?.businesses.orEmpty()
    // Certificates are mapped to IpRights once here. The result feeds the IP count, the summary
    // and the count of urgency-2 rights passed below.
    val rights = ws?.certificates.orEmpty().map(IpRights::fromCertificate)
    val unpaid = orders.filter { it.needPay }
    // The first seven characters of today's ISO date give a year-month prefix. It is matched
    // against each order's createdAt to sum this month's payments.
    val month = todayIsoDate().take(7)
    // A new navigator is built on each composition; it wraps the sixteen callbacks into one
    // function that takes an entry key.
    val go = ConsoleEntryNavigator(
        onOrders, onDemands, onProjects, onTasks, onContracts, onCerts, onAiChat, onPatentFee,
        onTmApplicants, onMessages, onBusiness, onDemandPost, onDemandMarket, onAdvisors, onMarket, onSolutionShare,
    )

    // For the business counts, a business with no daysToExpire counts as active, because null
    // becomes 0. A business expiring in 0..30 days is also counted as expiring, so a value of 15
    // counts in both and -3 in neither. demandsTotal prefers the extras, then the workspace count,
    // then 0. personalOnly holds only for the applicant type 个人, and missing order amounts count
    // as 0 in both sums.
    LazyColumn(
        Modifier.fillMaxSize().diffuseBackground(),
        verticalArrangement = Arrangement.spacedBy(Space.md),
        content = ConsoleListContent(
            onSearch, onMessages, onAiChat,
            profile, account, verified, onCompanyProfile, onRealnameVerify, onLogin, extras,
            projects, projects.count { it.status == "进行中" }, projects.count { it.status == "待验收" },
            when {
                // Picks the placeholder for locked resource values: logged out is checked first,
                // then a load failure, and otherwise the not-verified case.
                account == null -> "登录后查看"
                loadError.isNotBlank() -> "加载失败"
                else -> "实名后显示"
            },
            go, businesses,
            businesses.count { (it.daysToExpire ?: 0) >= 0 },
            businesses.count { it.daysToExpire?.let { d -> d in 0..30 } == true },
            recent, rights.size, IpRights.summary(rights),
            extras.value?.demandsTotal ?: ws?.demandsCount ?: 0, extras.value?.demandsActive ?: 0,
            profile?.applicantType == "个人",
            unpaid.size, rights.count { it.urgency == 2 },
            ws?.contracts.orEmpty().count { it.signStatus == "待签署" },
            onOrders, unpaid.sumOf { it.amount ?: 0.0 },
            onProjects, onBusiness, onContracts,
            orders.filter { it.createdAt.orEmpty().startsWith(month) }.sumOf { it.paidAmount ?: 0.0 },
            onAdvisor, onAdvisors, qrDialog, showAllShortcuts,
        ),
    )

    // 群 / 规划师二维码
    val (qrTitle, qrUrl) = qrDialog.value
    // The dialog shows while the URL is non-blank. Dismissing it or pressing close resets the
    // pair, which hides it.
    if (qrUrl.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { qrDialog.value = "" to "" },
            confirmButton = { TextButton(onClick = { qrDialog.value = "" to "" }) { Text("关闭") } },
            title = { Text(qrTitle, fontWeight = FontWeight.SemiBold) },
            text = {
                RemoteImage(qrUrl, Modifier.size(220.dp).clip(RoundedCornerShape(Radius.sm)), contentDescription = qrTitle)
            },
            containerColor = Brand.card,
        )
    }
}

/** 资源卡与快捷入口的跳转：按入口 key 调对应回调；未知 key 不动作。 */
internal fun openConsoleEntry(
    onOrders: () -> Unit,
    onDemands: () -> Unit,
    onProjects: () -> Unit,
    onTasks: () -> Unit,
    onContracts: () -> Unit,
    onCerts: () -> Unit,
    onAiChat: () -> Unit,
    onPatentFee: () -> Unit,
    onTmApplicants: () -> Unit,
    onMessages: () -> Unit,
    onBusiness: () -> Unit,
    onDemandPost: () -> Unit,
    onDemandMarket: () -> Unit,
    onAdvisors: () -> Unit,
    onMarket: () -> Unit,
    onSolutionShare: () -> Unit,
    key: String,
) {
    // Keys are the first elements of CONSOLE_SHORTCUTS and the keys stored in the recent list. A
    // key with no branch here does nothing, so renaming a key on one side only makes that entry
    // stop navigating.
    when (key) {
        "orders" -> onOrders()
        "demands" -> onDemands()
        "projects" -> onProjects()
        "tasks" -> onTasks()
        "contracts" -> onContracts()
        "certs" -> onCerts()
        "ai-chat" -> onAiChat()
        "patent-fee" -> onPatentFee()
        "tm-applicants" -> onTmApplicants()
        "messages" -> onMessages()
        "biz" -> onBusiness()
        "demand-post" -> onDemandPost()
        "demand-market" -> onDemandMarket()
        "advisors" -> onAdvisors()
        "market" -> onMarket()
        "solution-share" -> onSolutionShare()
    }
}

/** 控制台列表：标题行、企业卡、资源卡、待办、服务群与规划师、快捷入口，依次排下。 */
internal fun addConsoleItems(
    onSearch: (String) -> Unit,
    onOpenMessages: () -> Unit,
    onOpenAiChat: () -> Unit,
    profile: Profile?,
    account: Account?,
    verified: Boolean,
    onOpenCompanyProfile: () -> Unit,
    onOpenRealname: () -> Unit,
    onOpenLogin: () -> Unit,
    extras: MutableState<CompanyExtras?>,
    projects: List<Project>,
    ongoingProjects: Int,
    waitingAccept: Int,
    hintLocked: String,
    go: (String) -> Unit,
    businesses: List<Business>,
    activeBusiness: Int,
    expiringBusiness: Int,
    recent: MutableState<List<Pair<String, String>>>,
    ipCount: Int,
    ipSummary: IpSummary?,
    demandsTotal: Int,
    demandsActive: Int,
    personalOnly: Boolean,
    unpaidCount: Int,
    expiringIp: Int,
    pendingContracts: Int,
    onOpenOrders: () -> Unit,
    unpaidAmount: Double,
    onOpenProjects: () -> Unit,
    onOpenBusiness: () -> Unit,
    onOpenContracts: () -> Unit,
    monthPaid: Double,
    onOpenAdvisorDetail: (Long) -> Unit,
    onOpenAdvisors: () -> Unit,
    qrDialog: MutableState<Pair<String, String>>,
    showAllShortcuts: MutableState<Boolean>,
    scope: LazyListScope?,
) {
    // A null scope adds no items at all.
    if (scope == null) return
    scope.item { ConsoleScreenHeader(onSearch, onOpenMessages, onOpenAiChat) }
    scope.item {
        // A missing profile is replaced by an empty one with id 0 so the card can still draw. The
        // returned content is invoked with this item's scope as its receiver.
        ConsoleScreenItemContent(
            profile ?: Profile(id = 0), account, verified, onOpenCompanyProfile, onOpenRealname, onOpenLogin, extras,
        )(this)
    }
    scope.item {
        // A missing IP summary becomes the summary of an empty list.
        ConsoleScreenItem(
            verified, projects, ongoingProjects, waitingAccept, hintLocked, go,
            businesses, activeBusiness, expiringBusiness, recent, ipCount,
            ipSummary ?: IpRights.summary(emptyList()), demandsTotal, demandsActive,
        )
    }
    scope.item {
        // The to-do content object is built and invoked inside the item.
        with(
            ConsoleTodoItem(
                account, verified, onOpenLogin, onOpenRealname, personalOnly, unpaidCount, waitingAccept,
                expiringBusiness, expiringIp, pendingContracts, onOpenOrders, unpaidAmount, onOpenProjects,
                onOpenBusiness, onOpenContracts, monthPaid,
            ),
        ) { invoke() }
    }
    scope.item {
        Column(Modifier.padding(horizontal = Space.lg)) {
            // Uses the same horizontal padding as the shortcut item below.
            ConsoleServiceContent(account, onOpenAdvisorDetail, onOpenAdvisors, extras, qrDialog)()
        }
    }
    scope.item {
        // Bottom padding on the last item keeps the shortcut grid clear of the list's end.
        Column(Modifier.padding(horizontal = Space.lg).padding(bottom = Space.xxl)) {
            ConsoleShortcuts(go, recent, showAllShortcuts)
        }
    }
}

/** 快捷入口 key、名称与图标；前 8 个默认展开。 */
private val CONSOLE_SHORTCUTS: List<Triple<String, String, ImageVector>> = listOf(
    Triple("orders", "我的订单", Icons.Filled.Receipt),
    Triple("projects", "我的项目", Icons.Filled.FolderOpen),
    Triple("tasks", "我的任务", Icons.Filled.TaskAlt),
    Triple("demands", "我的需求", Icons.AutoMirrored.Filled.Assignment),
    Triple("biz", "我的业务", Icons.Filled.BusinessCenter),
    Triple("contracts", "我的合同", Icons.Filled.Description),
    Triple("certs", "知产证书", Icons.Filled.VerifiedUser),
    Triple("ai-chat", "AI 顾问群", Icons.Filled.AutoAwesome),
    Triple("patent-fee", "专利年费", Icons.Filled.Calculate),
    Triple("tm-applicants", "商标申请人", Icons.Filled.Badge),
    Triple("messages", "消息", Icons.Filled.Notifications),
    Triple("demand-post", "发布需求", Icons.Filled.PostAdd),
    Triple("demand-market", "需求市场", Icons.Filled.Widgets),
    Triple("advisors", "行业顾问", Icons.Filled.SupportAgent),
    Triple("market", "企服市场", Icons.Filled.Storefront),
    Triple("solution-share", "方案分享", Icons.Filled.Share),
)

/** 最近使用 + 快捷入口宫格；点入口先记进最近使用再跳转。 */
@Composable
private fun ConsoleShortcuts(
    go: (String) -> Unit,
    recent: MutableState<List<Pair<String, String>>>,
    showAll: MutableState<Boolean>,
) {
    // The recent row appears only after at least one entry has been used. Tapping a recent chip
    // moves it to the front before navigating.
    if (recent.value.isNotEmpty()) {
        DetailSection("最近使用") {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                recent.value.forEach { (label, key) ->
                    TypeChip(label, false) { recordConsole(recent, label, key); go(key) }
                }
            }
        }
    }
    // Collapsed shows the first 8 of the 16 shortcuts, which is two rows of four; expanded shows
    // all four rows.
    val shown = if (showAll.value) CONSOLE_SHORTCUTS else CONSOLE_SHORTCUTS.take(8)
    // The header's trailing text reads 全部 16 项 when collapsed and 收起 when expanded; the count
    // comes from the list size.
    DetailSection("常用功能", if (showAll.value) "收起" else "全部 ${CONSOLE_SHORTCUTS.size} 项") {
        // Each shortcut records itself into recent use before navigating. The entries are then
        // split into rows of four.
        shown.map { (key, label, icon) -> Entry(label, icon) { recordConsole(recent, label, key); go(key) } }
            .chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = Space.xs)) {
                    row.forEach { e ->
                        Column(
                            Modifier.weight(1f).clickable { e.onClick() }.padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(e.icon, contentDescription = null, tint = Brand.blue, modifier = Modifier.size(22.dp))
                            Spacer(Modifier.height(6.dp))
                            Text(e.label, color = Brand.ink, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Short rows are padded so every cell keeps a quarter of the width.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        // Tapping toggles the saveable flag.
        Text(
            if (showAll.value) "收起" else "展开全部",
            color = Brand.blue, fontSize = 12.5.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).clickable { showAll.value = !showAll.value }.padding(top = Space.sm),
        )
    }
}

/** 记一条最近使用：同 key 去重后放最前，最多 4 条。 */
internal fun recordConsole(recent: MutableState<List<Pair<String, String>>>, label: String, key: String) {
    // Example: with recent A, B, C, D, recording B gives B, A, C, D; recording a new E gives E, A,
    // B, C, and D drops off. Duplicates are matched by key only, so a new label replaces the old
    // one for the same key.
    recent.value = (listOf(label to key) + recent.value.filter { it.second != key }).take(4)
}

/**
 * Treats null as zero.
 */
internal fun Int?.orZero(): Int = this ?: 0

/** 标题行右侧的圆形图标按钮。 */
@Composable
internal fun ConsoleCircleButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Draws a 36dp white circle with a 19dp brand-blue icon; the whole circle is the click target.
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(Color.White).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = Brand.blue, modifier = Modifier.size(19.dp))
    }
}

/** 资源卡：图标 + 标题、大号数值与一行说明，整卡可点。 */
@Composable
internal fun ResourceCard(
    title: String,
    value: String,
    subtitle: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The card's onClick covers the whole card. Long subtitles are cut to one line with an
    // ellipsis, while the value has no line limit.
    CyCard(modifier, onClick = onClick) {
        Column(Modifier.padding(Space.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(title, color = Brand.ink2, fontSize = 12.5.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(value, color = Brand.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = Brand.ink3, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 企业卡：未登录给登录入口；已登录显示企业名、实名状态、申请人类型、地址与入驻时间。 */
@Composable
internal fun CompanyHeroCard(
    profile: Profile,
    loggedIn: Boolean,
    verified: Boolean,
    address: String?,
    applicantType: String?,
    joinedAt: String?,
    onOpenCompanyProfile: () -> Unit,
    onOpenRealname: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    // The whole card is clickable: it opens the company profile when logged in and the login
    // screen otherwise.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.lg)).background(Grad.hero)
            .clickable { if (loggedIn) onOpenCompanyProfile() else onOpenLogin() }
            .padding(Space.xl),
    ) {
        // When logged out, only the login prompt is drawn and the profile is not read.
        if (!loggedIn) {
            Text("登录后查看企业控制台", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("项目、业务、知产与待办按你的企业汇总。", color = Overlay.white70, fontSize = 12.5.sp)
            Spacer(Modifier.height(Space.md))
            HeroPill("去登录", onOpenLogin)
            return@Column
        }
        // The title uses a non-blank company name, then the username, and 未绑定企业 when both are
        // blank.
        Text(
            profile.company?.ifBlank { null } ?: profile.username.ifBlank { "未绑定企业" },
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (verified) "已实名认证" else "未实名认证",
                color = Color.White, fontSize = 11.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).background(Overlay.white20)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
            // A blank applicant type, address or join time is skipped together with its spacer.
            applicantType?.ifBlank { null }?.let {
                Spacer(Modifier.width(6.dp))
                Text(it, color = Overlay.white70, fontSize = 11.5.sp)
            }
        }
        address?.ifBlank { null }?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Overlay.white70, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        joinedAt?.ifBlank { null }?.let {
            Spacer(Modifier.height(2.dp))
            // take(10) keeps only the first ten characters of the join time.
            Text("入驻于 ${it.take(10)}", color = Overlay.white70, fontSize = 12.sp)
        }
        // The verification pill appears only while the profile is unverified.
        if (!verified) {
            Spacer(Modifier.height(Space.md))
            HeroPill("完成企业实名认证", onOpenRealname)
        }
    }
}

@Composable
private fun HeroPill(text: String, onClick: () -> Unit) {
    // A white pill with blue text, used for the card's login and verification actions.
    Text(
        text, color = Brand.blue, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).background(Color.White)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/** 专属服务群：有群二维码时可看二维码，否则给客服电话。 */
@Composable
internal fun ServiceGroupCard(
    group: ServiceGroup?,
    groupNote: String,
    isLoggedIn: Boolean,
    onShowQr: (String, String) -> Unit,
    onCallPhone: () -> Unit,
) {
    DetailSection("专属服务群") {
        // A null group or a blank name falls back to 企业服务群.
        Text(group?.name?.ifBlank { null } ?: "企业服务群", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // With no group description, the text depends on whether the user is logged in.
        Text(
            group?.desc?.ifBlank { null }
                ?: if (isLoggedIn) "还没有为你的企业建群，可先电话联系客服。" else "登录后显示你的企业专属服务群。",
            color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 18.sp,
        )
        if (groupNote.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(groupNote, color = Brand.ink3, fontSize = 11.5.sp)
        }
        Spacer(Modifier.height(Space.md))
        val qr = group?.qrUrl
        // The QR button needs a group that reports hasQr and a non-null QR address. If either is
        // missing, the button calls support instead.
        if (group != null && group.hasQr && qr != null) {
            // A blank group name becomes 企业服务群 as the dialog title.
            GhostButton("查看群二维码", onClick = { onShowQr(group.name.ifBlank { "企业服务群" }, qr) }, modifier = Modifier.fillMaxWidth())
        } else {
            GhostButton("联系客服", onClick = onCallPhone, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** 企服规划师：电话、复制微信号、企业微信二维码、详情；未分配时引导去找顾问。 */
@Composable
internal fun PlannerCard(
    planner: Planner?,
    onCall: (String) -> Unit,
    onCopyWechat: (String) -> Unit,
    onShowQr: (String, String) -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenAdvisors: () -> Unit,
) {
    DetailSection("企服规划师") {
        // Without a planner, the card only points to the advisors list and returns early.
        if (planner == null) {
            Text("还没有分配专属规划师，可以先找行业顾问聊聊需求。", color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(Space.md))
            GhostButton("找顾问", onClick = onOpenAdvisors, modifier = Modifier.fillMaxWidth())
            return@DetailSection
        }
        // The row opens details only for a positive planner id; otherwise it is not clickable.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = planner.id > 0) { onOpenDetail(planner.id) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // As in Avatar, the first letter of the name sits under the photo, so it shows when
            // there is no avatar URL.
            Box(Modifier.size(44.dp).clip(CircleShape).background(Brand.blue), contentAlignment = Alignment.Center) {
                Text(planner.displayName.take(1), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                planner.avatarUrl?.let { RemoteImage(it, Modifier.fillMaxSize(), contentDescription = planner.displayName) }
            }
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                Text(planner.displayName, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // A blank title or company is dropped before joining, so a single value has no
                // separator.
                Text(
                    listOf(planner.title, planner.company).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Brand.ink3, fontSize = 12.sp,
                )
            }
            Text("›", color = Brand.ink3, fontSize = 18.sp)
        }
        if (planner.intro.isNotBlank()) {
            Spacer(Modifier.height(Space.sm))
            Text(planner.intro, color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 18.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(Space.md))
        // Each contact button appears only when its value is present, and the buttons shown share
        // the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            planner.phone?.ifBlank { null }?.let { p ->
                GhostButton("打电话", onClick = { onCall(p) }, modifier = Modifier.weight(1f))
            }
            planner.weixin?.ifBlank { null }?.let { w ->
                GhostButton("复制微信", onClick = { onCopyWechat(w) }, modifier = Modifier.weight(1f))
            }
            planner.wechatQrUrl?.let { url ->
                GhostButton("企业微信", onClick = { onShowQr("${planner.displayName} 的企业微信", url) }, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** 待办区的一行提示 + 右侧动作。 */
@Composable
internal fun TodoHint(text: String, action: String, onClick: () -> Unit) {
    // The hint text takes the remaining width; only the action text is clickable.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = Brand.ink2, fontSize = 13.sp)
        Text("$action ›", color = Brand.blue, fontSize = 12.5.sp, modifier = Modifier.clickable(onClick = onClick))
    }
}

/** 待办一行：标题、按 [color] 着色的数值，整行可点。 */
@Composable
internal fun TodoRow(title: String, value: String, color: Color, onClick: () -> Unit) {
    // The whole row is the click target, and the caller chooses the value's colour.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Brand.ink, fontSize = 13.sp)
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(Space.sm))
        Text("›", color = Brand.ink3, fontSize = 16.sp)
    }
}
