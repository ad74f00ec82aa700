package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.AdvisorRelations
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

// Relations block of the advisor detail screen: related products, customer cases,
// solutions and posts, a loading line, or a note when there is nothing to show.
@Composable
private fun RelationsSection(
    name: String,
    relations: AdvisorRelations?,
    loading: Boolean,
    error: String,
    onOpenService: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,
    onPostDemand: () -> Unit,
    onOpenSolution: (Long) -> Unit = {}
) {
    // A blank name falls back to "TA".
    Text(
        text = name.ifBlank { "TA" } + " 的关联内容",
        color = Brand.ink,
        style = Type.section
    )
    Spacer(modifier = Modifier.height(2.dp))
    Text(
        text = "按数据里的关联关系实时汇总：TA 名下的产品，以及这些产品关联的客户案例与解决方案。",
        color = Brand.ink3,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )
    Spacer(modifier = Modifier.height(Space.sm))
    // Loading text shows only while there is no data yet; a refresh with earlier relations keeps
    // them on screen. Loading is checked before the error, so an error shows only when not loading
    // and nothing has been loaded.
    if (loading && relations == null) {
        Text(
            text = "正在汇总关联内容…",
            color = Brand.ink3,
            fontSize = 12.sp
        )
    } else if (relations == null && error.isNotBlank()) {
        DetailSection {
            Text(
                text = "关联内容暂时加载失败。",
                color = Brand.ink3,
                fontSize = 12.sp
            )
        }
    } else if (relations != null && relations.isEmpty()) {
        DetailSection {
            Column(modifier = Modifier) {
                Text(
                    text = "这位顾问目前没有关联产品/案例数据 —— 直接聊更快：免费评估，或打 000-00000000。",
                    color = Brand.ink3,
                    fontSize = 12.5.sp,
                    lineHeight = 19.sp
                )
                Spacer(modifier = Modifier.height(Space.sm))
                Text(
                    text = "免费评估需求 →",
                    color = Brand.blue,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = onPostDemand)
                )
            }
        }
    } else if (relations != null) {
        // The section also appears when the product list is empty but totalProducts is positive,
        // so the count is never hidden.
        if (relations.products.isNotEmpty() || relations.totalProducts > 0) {
            DetailSection(
                title = "TA 名下的产品",
                trailing = "共 ${relations.totalProducts} 件"
            ) {
                Column(modifier = Modifier) {
                    relations.products.forEach { p ->
                        ProductRow(p) { onOpenService(p.id) }
                    }
                    // With 12 total and 5 listed, this note reads "最近 5 件"; it is skipped when
                    // every product is listed.
                    if (relations.totalProducts > relations.products.size) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "这里只列出最近 ${relations.products.size} 件；去企服市场或应用市场看全部。",
                            color = Brand.ink3,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
        if (relations.cases.isNotEmpty()) {
            DetailSection(
                title = "TA 做过的客户案例",
                trailing = "${relations.cases.size} 个"
            ) {
                Column(modifier = Modifier) {
                    // At most 6 cases are drawn, but the header counts all of them: 9 cases give 6
                    // rows under "9 个".
                    relations.cases.take(6).forEach { c ->
                        CaseRow(c) {
                            // Cases open as a web page built from the case id, not an in-app
                            // screen.
                            onOpenWeb("https://www.app.example/case.html?id=${c.id}")
                        }
                    }
                }
            }
        }
        if (relations.solutions.isNotEmpty()) {
            DetailSection(
                title = "TA 参与过的解决方案",
                trailing = "${relations.solutions.size} 个"
            ) {
                Column(modifier = Modifier) {
                    // Capped at 6 like cases, while the header shows the full size.
                    relations.solutions.take(6).forEach { s ->
                        SolutionRow(s) { onOpenSolution(s.id) }
                    }
                }
            }
        }
        if (relations.posts.isNotEmpty()) {
            DetailSection(
                title = "TA 发布的帖子",
                trailing = "${relations.posts.size} 篇"
            ) {
                Column(modifier = Modifier) {
                    // Posts have no cap; every post becomes a row.
                    relations.posts.forEach { p -> PostRow(p) }
                }
            }
        }
    }
}
