/*
 * Shows the signed-in user's businesses as a filterable list of cards. BusinessScreen checks the
 * session, loads a Workspace through WorkspaceCache whenever reloadKey changes, and then fetches a
 * product-to-category map for the businesses it got back. bigCategory turns that map into each
 * card's label, the filter match and the chip counts, so all three always agree. PortfolioPage
 * picks a loading, error, gated, empty or content view from one PageState. In the content view,
 * CategoryChips and one BusinessCard per visible business sit in a LazyColumn, and bizStatusColor
 * colours each card's status badge.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Business
import com.nortafen.app.data.CategoryApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Money
import com.nortafen.app.data.ServiceCategory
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

@Composable
fun BusinessScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenMarket: () -> Unit,
    onOpenBusiness: (Long) -> Unit,
    onOpenVerify: () -> Unit = { openUrl("https://portal.example/shared-verify.html") },
) {
    // When the user is not logged in, the early return means none of the load state below is
    // created and no fetch is started; the login prompt replaces the whole screen.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen(
            title = "我的业务",
            desc = "登录后可查看在办业务、开通与到期时间、业务系统入口。",
            onOpenLogin = onOpenLogin, onBack = onBack,
        )
        return
    }

    var ws by remember { mutableStateOf<Workspace?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var reloadKey by remember { mutableStateOf(0) }

    // The effect first runs with reloadKey 0, so it passes false to WorkspaceCache.get; each retry
    // increments reloadKey, so later runs pass true. Clearing error before each attempt lets the
    // error view go away while the retry is loading.
    LaunchedEffect(reloadKey) {
        loading = true; error = ""
        try {
            ws = WorkspaceCache.get(reloadKey > 0)
        } catch (e: Exception) {
            // An exception without a message still yields a non-blank error, so the gated check
            // below stays false whenever a load failed.
            error = e.message ?: "网络异常"
        } finally {
            loading = false
        }
    }

    // profile 为 null 表示本次未取到，与「真的没有在办业务」区分开。
    val ready: Boolean = ws?.profile != null
    // A null workspace, meaning still loading or failed, gives an empty list rather than null, so
    // everything below can treat both cases the same way.
    val list: List<Business> = ws?.businesses ?: emptyList()
    // 大分类映射异步补入，未就绪时落「未分类」。
    var catMap by remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    // Keyed on the list itself, so a reload that returns different businesses fetches the
    // category map again.
    LaunchedEffect(list) {
        // Businesses without a productId are left out of the request; if none have one, catMap is
        // left unchanged and every card shows the uncategorised fallback.
        val pids = list.mapNotNull { it.productId }
        if (pids.isNotEmpty()) catMap = CategoryApi.mapOf(pids)
    }
    // 本地分类筛选
    var catFilter by remember { mutableStateOf<String?>(null) }
    // With no filter selected, every business is shown. Otherwise a card is shown only when
    // bigCategory gives exactly the selected chip key, the same string the card displays.
    val shown = if (catFilter == null) list else list.filter { bigCategory(catMap, it) == catFilter }
    // 只对「有业务」的分类出 chip
    val groupCounts = list.groupingBy { bigCategory(catMap, it) }.eachCount()

    // gated is set only when loading finished without error yet no profile came back.
    // empty covers both zero businesses and a filter that matches none.
    PortfolioPage(
        title = "我的业务",
        state = PageState(
            loading = loading,
            error = error,
            gated = !loading && error.isBlank() && !ready,
            empty = ready && shown.isEmpty(),
        ),
        emptyTitle = "我的业务",
        emptyHint = "当前没有在办业务",
        emptyReason = "记账报税、商标专利、云与系统服务开通后会显示在这里。",
        onRetry = { reloadKey++ },
        onVerify = onOpenVerify,
        emptyAction = "去找服务" to onOpenMarket,
        onBack = onBack,
        trailing = {
            if (shown.isNotEmpty()) {
                Text(
                    "${shown.size} 项",
                    color = Brand.ink3,
                    fontSize = 12.5.sp,
                )
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .diffuseBackground(),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Chips appear only when at least one business exists. Their counts and the "all"
            // total come from the full list, not from shown, so picking a chip does not change the
            // numbers on the other chips.
            if (list.isNotEmpty()) item { CategoryChips(catFilter, groupCounts, list.size) { catFilter = it } }
            items(shown.size) { i ->
                val b = shown[i]
                // onEnter ignores a null frontUrl. The card also hides its entry link when
                // frontUrl is null or blank, so the guard only matters if the card's check is
                // changed.
                BusinessCard(
                    business = b,
                    category = bigCategory(catMap, b),
                    onDetail = { onOpenBusiness(b.id) },
                    onEnter = { b.frontUrl?.let { openUrl(it) } },
                )
            }
            // A trailing gap so the last card does not end flush against the bottom edge.
            item { Spacer(Modifier.height(Space.md)) }
        }
    }
}

// 大分类显示（映射就绪取分类，否则「未分类」）—— 与列表卡片取值同源。
internal fun bigCategory(map: Map<Long, String>, b: Business): String =
    b.productId?.let { map[it] } ?: "未分类"

/** 多分类筛选：全部 + 各「有业务」分类。 */
@Composable
internal fun CategoryChips(selected: String?, counts: Map<String, Int>, total: Int, onSelect: (String?) -> Unit) {
    // The "all" chip uses a null key, matching catFilter == null in BusinessScreen. The categories
    // that follow each use their name as both key and label, in ServiceCategory.ORDER order.
    val chips = buildList {
        add(null as String? to "全部")
        ServiceCategory.ORDER.forEach { add(it to it) }
    }
    // "All" is always kept, and a category is kept only if it has a positive count. A category in
    // counts that is missing from ORDER gets no chip. Example: ORDER [A, B, C] with counts {A=2,
    // C=1} gives chips all, A and C.
    val visible = chips.filter { (key, _) -> key == null || (counts[key] ?: 0) > 0 }
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The selected chip is bolded by comparing keys, so a null selection bolds "all". A tap
        // hands the chip's key back to onSelect, and tapping "all" passes null to clear the
        // filter.
        items(visible) { (key, label) ->
            val count = if (key == null) total else counts[key] ?: 0
            Text(
                "$label $count",
                fontWeight = if (selected == key) FontWeight.Bold else null,
                modifier = Modifier.clickable { onSelect(key) },
            )
        }
    }
}

/**
 * 我的业务卡片。无 expireDate 时显示「长期有效」。
 */
@Composable
fun BusinessCard(
    business: Business,
    category: String = "",
    onDetail: () -> Unit,
    onEnter: () -> Unit,
) {
    CyCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            // 顶栏：状态徽标 + 分类 + 业务 ID
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank status gets placeholder text, and bizStatusColor gives it the default
                // ink2 colour because no case matches a blank string.
                StatusBadge(
                    text = business.status.ifBlank { "状态待确认" },
                    color = bizStatusColor(business.status),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The default empty category hides this tag. BusinessScreen never passes a
                    // blank one, because bigCategory falls back to the uncategorised label.
                    if (category.isNotBlank()) {
                        Text(
                            category,
                            color = Brand.blue,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Brand.blueLight)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text("#${business.id}", color = Brand.ink3, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // 规格名称
            Text(
                business.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // 资源描述（规格/开通日期）
            val spec = buildList {
                // Either part may be missing. Joining only the parts present avoids a stray
                // separator, and an empty result skips the line entirely.
                if (business.tag.isNotBlank()) add(business.tag)
                business.startDate?.let { add("${Dates.day(it)} 开通") }
            }.joinToString(" · ")
            if (spec.isNotEmpty()) {
                Text(spec, color = Brand.ink3, fontSize = 12.sp)
            }

            Spacer(Modifier.height(10.dp))
            // 业务金额 | 到期时间
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("业务金额", color = Brand.ink3, fontSize = 11.5.sp)
                    Text(
                        Money.yuan(business.amount),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("到期", color = Brand.ink3, fontSize = 11.5.sp)
                    // The colour check does not look at expireDate, only at daysToExpire, with
                    // null treated as 0 for the expired test and as Int.MAX_VALUE for the 90-day
                    // test.
                    Text(
                        when {
                            // The branch order matters. A blank expireDate wins first. Then a
                            // negative daysToExpire means expired, 90 or fewer days adds the
                            // remaining count, and anything else shows just the date. Examples: -1
                            // gives the expired text in red, 30 gives the date plus "剩 30 天" in
                            // orange, 120 gives the date in ink, and a null count shows the date
                            // because MAX_VALUE fails the 90-day test.
                            business.expireDate.isNullOrBlank() -> "长期有效"
                            (business.daysToExpire ?: 0) < 0 -> "已过期"
                            (business.daysToExpire ?: Int.MAX_VALUE) <= 90 ->
                                "${Dates.day(business.expireDate)}（剩 ${business.daysToExpire} 天）"
                            else -> Dates.day(business.expireDate)
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = when {
                            (business.daysToExpire ?: 0) < 0 -> Brand.red
                            (business.daysToExpire ?: Int.MAX_VALUE) <= 90 -> Brand.orange
                            else -> Brand.ink
                        },
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // 底部操作：业务详情 · 系统入口
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "业务详情 →",
                    color = Brand.blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = onDetail).padding(horizontal = 4.dp),
                )
                // The entry link and its spacer appear only for a non-blank frontUrl. Otherwise
                // the detail link stands alone at the right end of the row.
                if (!business.frontUrl.isNullOrBlank()) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "系统入口 →",
                        color = Brand.blue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable(onClick = onEnter).padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * 业务状态 → 颜色。未知状态走 ink2。
 */
fun bizStatusColor(status: String): Color = when (status) {
    "服务中" -> Brand.blue
    "活跃" -> Brand.green
    "已到期" -> Brand.ink3
    "待开通" -> Brand.orange
    "暂停" -> Brand.orange
    else -> Brand.ink2
}
