package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Advisor
import com.nortafen.app.data.AdvisorRelations
import com.nortafen.app.data.Advisors
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

import java.util.concurrent.CancellationException

/** ───────── 顾问详情：完整介绍 / 微信 / 二维码 ───────── */
@Composable
fun AdvisorDetailScreen(
    advisorId: Long,
    onBack: () -> Unit,
    onOpenAdvisor: (Long) -> Unit,
    onOpenAdvisors: () -> Unit,
    onPostDemand: () -> Unit,
    onOpenCases: () -> Unit,
    onOpenService: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenRelated: (Long) -> Unit = {},
) {
    // 先用列表内缓存秒开；再静默刷新列表。
    var advisor by remember(advisorId) { mutableStateOf(Advisors.cached()?.firstOrNull { it.id == advisorId }) }
    var others by remember(advisorId) { mutableStateOf<List<Advisor>>(emptyList()) }
    var loading by remember(advisorId) { mutableStateOf(advisor == null) }
    var error by remember(advisorId) { mutableStateOf("") }
    // Not keyed on advisorId, so a retry count carries over to later advisors and their loads also
    // pass true.
    var reloadKey by remember { mutableStateOf(0) }
    // 关联内容
    var relations by remember(advisorId) { mutableStateOf<AdvisorRelations?>(null) }
    var relLoading by remember(advisorId) { mutableStateOf(true) }
    var relError by remember(advisorId) { mutableStateOf("") }

    // Re-runs when the advisor or reloadKey changes. The first run passes false to Advisors.list,
    // and any run after a retry passes true.
    LaunchedEffect(advisorId, reloadKey) {
        // Only show the spinner when no cached copy exists, so a cached advisor stays on screen
        // during the refresh.
        if (advisor == null) loading = true
        error = ""
        try {
            val list = Advisors.list(reloadKey > 0)
            // Up to three other advisors, in list order, never the current one.
            others = list.filter { it.id != advisorId }.take(3)
            val live = list.firstOrNull { it.id == advisorId }
            // If the fresh list lacks this id, the error is set but a cached advisor stays
            // visible, because the page only checks advisor for null.
            if (live != null) advisor = live
            else error = "没有找到这位服务顾问"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When a cached advisor is already shown, a failed refresh is dropped silently instead
            // of replacing the page.
            if (advisor == null) error = e.message ?: "顾问资料读取失败，请稍后重试"
        } finally {
            loading = false
        }
    }

    // 关联内容单独读、单独收尾：失败不影响上面主资料
    LaunchedEffect(advisorId) {
        // Keyed on advisorId only, so the retry button does not reload relations, and a relations
        // failure never touches the main profile state.
        relLoading = true; relError = ""
        try { relations = Advisors.relations(advisorId) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { relError = e.message ?: "关联内容读取失败" }
        finally { relLoading = false }
    }

    // Local snapshot of the delegated state so the null checks below smart-cast.
    val a = advisor
    Column(Modifier.fillMaxSize()) {
        CyTopBar(a?.name ?: "服务顾问", onBack)
        // The loading view appears only when nothing is cached. Otherwise the cached profile
        // renders while loading continues.
        if (loading && a == null) {
            LoadingBox("正在读取顾问资料…")
        } else if (a == null) {
            // Shows the not-found text whenever no specific error message was recorded.
            ErrorBox(error.ifBlank { "没有找到这位服务顾问" }, onRetry = { reloadKey += 1 })
        } else {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.lg)
            ) {
                Spacer(Modifier.height(Space.md))

                // ── 顾问主卡 ──
                AdvisorHero(a, onPostDemand, onOpenAdvisors)

                Spacer(Modifier.height(Space.lg))

                // ── 联系方式 ──
                ContactSection(a)

                // ── 个人简介 ──
                val intro = a.jianjie
                if (intro.isNotBlank()) {
                    DetailSection("个人简介") {
                        Text(intro, color = Brand.ink2, fontSize = 13.sp, lineHeight = 21.sp)
                    }
                }

                // ── 图文简介：图片 + 文字 ──
                val tuwen = a.tuwen
                // Skipped when it repeats the plain intro, or when it has neither images nor text
                // to show.
                if (tuwen.isNotBlank() && tuwen != intro &&
                    (a.tuwenImages.isNotEmpty() || a.tuwenText.isNotBlank())
                ) {
                    DetailSection("图文简介") {
                        Column {
                            a.tuwenImages.forEach { url ->
                                RemoteImage(
                                    url = url,
                                    modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(Radius.sm)),
                                    contentDescription = "${a.name} 图文简介",
                                    contentScale = ContentScale.Fit
                                )
                                Spacer(Modifier.height(Space.sm))
                            }
                            if (a.tuwenText.isNotBlank()) {
                                Text(a.tuwenText, color = Brand.ink2, fontSize = 13.sp, lineHeight = 21.sp)
                            }
                        }
                    }
                }

                // ── 扫码联系：个人二维码 / 企业微信 ──
                val qrs = listOfNotNull(a.qr.ifBlank { null }?.let { it to "个人二维码" },
                    a.wecom.ifBlank { null }?.let { it to "企业微信" })
                // Shown when at least one of qr or wecom is non-blank. Each box takes weight 1f,
                // so a single code fills the row and two codes split it evenly.
                if (qrs.isNotEmpty()) {
                    DetailSection("扫码直接联系") {
                        Column {
                            Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.Top) {
                                if (a.qr.isNotBlank()) QrBox(a.qr, "个人二维码", Modifier.weight(1f))
                                if (a.wecom.isNotBlank()) QrBox(a.wecom, "企业微信", Modifier.weight(1f))
                            }
                            Spacer(Modifier.height(Space.sm))
                            Text(
                                "扫码加顾问本人${if (a.weixin.isNotBlank()) "，微信：${a.weixin}" else ""}。也可以直接打电话：000-0000-0000，说清楚你的业务现状就行。",
                                color = Brand.ink3, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                }

                // ── 下一步引导 ──
                DetailSection("下一步") {
                    Column {
                        Text(
                            "不确定要不要做系统、预算怎么算、多久能上线 —— 把这三件事说清楚，顾问会先给你一个书面初判，再决定要不要立项。",
                            color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
                        Spacer(Modifier.height(Space.md))
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                            CtaPill("免费评估需求", primary = true, onClick = onPostDemand)
                            CtaPill("看客户案例", primary = false, onClick = onOpenCases)
                        }
                    }
                }

                Spacer(Modifier.height(Space.lg))

                // ── 关联内容 ──
                RelationsSection(a.name, relations, relLoading, relError, onOpenService, onOpenWeb, onPostDemand, onOpenRelated)

                // ── 其他顾问 ──
                if (others.isNotEmpty()) {
                    Spacer(Modifier.height(Space.lg))
                    Text("其他服务顾问", color = Brand.ink, style = Type.section)
                    Spacer(Modifier.height(Space.sm))
                    others.forEach { OtherAdvisorRow(it) { onOpenAdvisor(it.id) } }
                }
                Spacer(Modifier.height(Space.xxl))
            }
        }
    }
}
