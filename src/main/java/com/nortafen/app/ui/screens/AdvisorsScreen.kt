/*
 * Shows the advisor list with a search field, expertise chips and direction shortcuts, plus a
 * fixed bottom bar of three actions. The list starts from Advisors.cached() and is reloaded in a
 * LaunchedEffect keyed on a retry counter. Query and category are local state, and the visible
 * list is recomputed from them on every recomposition, so filtering never refetches.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Advisors
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground
import java.util.concurrent.CancellationException

/** 业务方向入口：key 交给 onFilter，由导航决定去哪个落地页。 */
private val ADVISOR_FILTERS = listOf("AI 落地" to "ai", "软件开发" to "dev", "共享员工" to "staff", "企服市场" to "market")

/** ───────── 服务顾问：按专长分类浏览 / 搜索，点开看详情 ───────── */
@Composable
fun AdvisorsScreen(
    onBack: () -> Unit,
    onAdvisor: (Long) -> Unit,
    onFilter: (String) -> Unit,
    onCases: () -> Unit,
    onDemandPost: () -> Unit,
    onCall: () -> Unit,
) {
    // 先用缓存秒开；再静默刷新列表。
    var advisors by remember { mutableStateOf(Advisors.cached().orEmpty()) }
    // The spinner shows only when there is no cached list; with a cache, the screen renders at
    // once while the load runs.
    var loading by remember { mutableStateOf(Advisors.cached() == null) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    // The category is kept as a MutableState object, which is what each chip receives; category
    // reads its value.
    val categoryState = remember { mutableStateOf("全部") }
    val category by categoryState

    // This runs on first composition with retry = 0 and again each time the retry button
    // increments it, and Advisors.list receives true on every run after the first.
    LaunchedEffect(retry) {
        error = ""
        // CancellationException is rethrown, so leaving the screen cancels the load without
        // turning it into an error message. Other failures set error only when no advisors are
        // held, so a cached list stays on screen after a failed refresh, and finally clears the
        // spinner either way.
        try { advisors = Advisors.list(retry > 0) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { if (advisors.isEmpty()) error = e.message ?: "顾问列表读取失败，请稍后重试" }
        finally { loading = false }
    }
    // The chips are the distinct non-blank expertise values after 全部: experts [AI, "", AI, Dev]
    // give [全部, AI, Dev].
    val categories = listOf("全部") + advisors.map { it.expert }.filter { it.isNotBlank() }.distinct()
    // Trimming makes a whitespace-only query match everything.
    val q = query.trim()
    // Both filters must pass. The query is matched case-insensitively against name, zhiwei and
    // expert, so q = "ai" matches an expert of "AI".
    val shown = advisors.filter { a ->
        (category == "全部" || a.expert == category) &&
            (q.isEmpty() || listOf(a.name, a.zhiwei, a.expert).any { it.contains(q, ignoreCase = true) })
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("服务顾问", onBack)
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            modifier = Modifier.padding(horizontal = Space.lg).fillMaxWidth(),
            placeholder = AdvisorsScreenSingletons.lambda_1,
            shape = RoundedCornerShape(24.dp),
        )
        Spacer(Modifier.height(Space.sm))
        // A list holding only 全部 means no advisor has an expertise, so the chip row is hidden.
        if (categories.size > 1) {
            LazyRow(
                Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = Space.lg),
                horizontalArrangement = Arrangement.spacedBy(Space.sm),
            ) {
                items(categories.size) { i -> SolutionsIndustryChip(categories[i], categoryState) }
            }
            Spacer(Modifier.height(Space.sm))
        }
        Box(Modifier.weight(1f)) {
            when {
                loading -> LoadingBox("正在读取顾问列表…")
                error.isNotBlank() -> ErrorBox(error) { retry++ }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = Space.lg)) {
                    // An empty result names the query when there is one, and the direction pills
                    // below still render.
                    if (shown.isEmpty()) item {
                        Text(
                            if (q.isEmpty()) "暂无服务顾问" else "没有找到「$q」相关的顾问",
                            color = Brand.ink3, fontSize = 13.sp, modifier = Modifier.padding(vertical = Space.xl),
                        )
                    }
                    // Each row opens its advisor by id, not by list position.
                    items(shown.size) { i -> OtherAdvisorRow(shown[i]) { onAdvisor(shown[i].id) } }
                    item {
                        Spacer(Modifier.height(Space.md))
                        Text("按业务方向找", color = Brand.ink2, fontSize = 13.sp)
                        Spacer(Modifier.height(Space.sm))
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                            ADVISOR_FILTERS.forEach { (label, key) ->
                                PillTag(label, Brand.blue, Brand.blueLight, Modifier.clickable { onFilter(key) })
                            }
                        }
                        Spacer(Modifier.height(Space.xl))
                    }
                }
            }
        }
        // weight(1f) on each button splits the bar width into three equal parts.
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = Space.lg, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
        ) {
            PrimaryButton("免费评估需求", onDemandPost, Modifier.weight(1f))
            GhostButton("看客户案例", onCases, Modifier.weight(1f))
            GhostButton("电话咨询", onCall, Modifier.weight(1f))
        }
    }
}
