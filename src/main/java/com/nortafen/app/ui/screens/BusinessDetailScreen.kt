/*
 * Shows one business record fetched by id, with its expiry warning, amount, entry link, renew
 * button, resources, orders, linked project and a help section. The fetch runs in a LaunchedEffect
 * keyed on the id and a retry counter, and writes into three state holders: detail, loading and
 * error. A when block reads these holders to pick a spinner, an error box or the scrolling
 * content. The renew button runs renewBusiness in a composition-scoped coroutine. It hands that
 * call its own in-flight and error holders so the button's spinner and message follow the call.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.BusinessDetail
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Money
import com.nortafen.app.data.Session
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.launch

// 业务详情
@Composable
fun BusinessDetailScreen(
    businessId: Long,
    onBack: () -> Unit,
    onOpenOrder: (Long) -> Unit = {},
) {
    val detail = remember { mutableStateOf<BusinessDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // Bumping this counter is how a retry is requested; its value is never read, it only changes
    // the effect's key.
    val retry = remember { mutableStateOf(0) }
    // Runs on first composition and again whenever businessId or the retry counter changes;
    // Compose cancels the previous fetch before starting the new one.
    LaunchedEffect(businessId, retry.value) {
        // Clearing the error first stops a retry from briefly showing the old message once loading
        // ends.
        loading.value = true; error.value = ""
        // A null result counts as not found and gets its own message; an exception's message is
        // used as is, with a generic network text only when it is null.
        try { detail.value = NortafenApi.fetchBusinessDetail(businessId); if (detail.value == null) error.value = "没有找到该业务（可能已删除或权限不足）" }
        catch (e: Exception) { error.value = e.message ?: "网络异常" } finally { loading.value = false }
    }

    // 续费按钮的状态
    val renewScope = rememberCoroutineScope()
    // Acts as a lock against double taps; nothing in this screen sets it back to false, so
    // renewBusiness receives the holder and must do so.
    val renewing = remember { mutableStateOf(false) }
    val renewError = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar("业务详情", onBack)
        Box(Modifier.fillMaxSize()) {
            val d = detail.value
            when {
                loading.value -> LoadingBox()
                // Covers both a recorded error and a null detail with no message, which falls back
                // to a generic failure text; the retry action bumps the counter and so restarts
                // the effect.
                error.value.isNotBlank() || d == null -> ErrorBox(error.value.ifBlank { "加载失败" }) { retry.value++ }
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                    // When both flags are set, expired wins and the text shows only the end date;
                    // otherwise the text also states the days left.
                    if (d.expired || d.expiringSoon) {
                        val t = if (d.expired) "该业务已到期（${Dates.day(d.endDate)}）。为避免系统或服务中断，建议尽快续费；续费后有效期自动延续。"
                        else "该业务将在 ${d.daysToEnd} 天后到期（${Dates.day(d.endDate)}）。为避免系统或服务中断，建议尽快续费；续费后有效期自动延续。"
                        NoticeCard("提醒", t, Brand.orange)
                    }
                    DetailSection {
                        Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            StatusBadge(d.status.ifBlank { "状态待确认" }, bizStatusColor(d.status))
                            // No badge when daysToEnd is null; for example -3 gives an expired
                            // badge in red, 0 or 30 gives a remaining-days badge in orange, and 45
                            // gives one in green.
                            d.daysToEnd?.let { left -> StatusBadge(if (left < 0) "已到期" else "剩 $left 天", if (left < 0) Brand.red else if (left <= 30) Brand.orange else Brand.green) }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(d.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text(Money.yuan(d.amount), color = Brand.red, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // A blank start date shows a dash and a blank end date reads as long-term,
                        // so records with no dates still render.
                        Text("业务号 #${d.id} · ${Dates.day(d.startDate).ifBlank { "—" }} 开通 ~ ${Dates.day(d.endDate).ifBlank { "长期有效" }}", color = Brand.ink3, fontSize = 12.sp)
                        if (d.notifyCount > 0) { Spacer(Modifier.height(6.dp)); StatusBadge("已通知 ${d.notifyCount} 次", Brand.blue) }

                        // 进入业务系统：访问入口即业务 frontUrl
                        d.frontUrl?.takeIf { it.isNotBlank() }?.let { url ->
                            Spacer(Modifier.height(12.dp))
                            GhostButton("进入业务系统", { openUrl(url) }, Modifier.fillMaxWidth())
                        }
                        // Renewal is offered only while Session reports a signed-in account;
                        // without one, neither the button nor its error line is composed.
                        if (Session.account() != null) {
                            Spacer(Modifier.height(10.dp))
                            PrimaryButton("立即续费", {
                                // A tap while a renewal is in flight is ignored, and the previous
                                // error is cleared before the new attempt.
                                if (!renewing.value) {
                                    renewing.value = true; renewError.value = ""
                                    // The detail captured at tap time is passed on, so a reload
                                    // during the call does not change which record is renewed.
                                    renewScope.launch { renewBusiness(d, onOpenOrder, renewError, renewing) }
                                }
                            }, Modifier.fillMaxWidth(), loading = renewing.value)
                            if (renewError.value.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(renewError.value, color = Brand.red, fontSize = 12.sp) }
                        }
                    }

                    DetailSection(title = "业务概览") {
                        DetailRow("客户主体", d.customerCompany ?: "—")
                        DetailRow("对应产品", d.productName ?: "—")
                        DetailRow("业务金额", Money.yuan(d.amount))
                        DetailRow("开通 / 到期", "${Dates.day(d.startDate).ifBlank { "—" }} ~ ${Dates.day(d.endDate).ifBlank { "长期" }}")
                        DetailRow("项目编号", d.projectNo ?: "—")
                        DetailRow("标签", if (d.tags.isEmpty()) "—" else d.tags.joinToString(" · "))
                        // Only for display, a leading http or https scheme is removed and the rest
                        // is cut to 40 characters; a null frontUrl shows a dash.
                        DetailRow("系统入口", d.frontUrl?.replace(Regex("^https?://"), "")?.take(40) ?: "—")
                        // Result and note rows are left out when null rather than shown with a
                        // dash, unlike the rows above.
                        d.result?.let { DetailRow("服务结果", it) }
                        d.note?.let { DetailRow("备注", it) }
                    }

                    // 资源用量
                    if (d.resources.isNotEmpty()) {
                        // The trailing label counts entries in the list, so it matches the rows
                        // drawn below.
                        DetailSection(title = "资源用量", trailing = "${d.resources.size} 项") {
                            d.resources.forEach { r ->
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    Column(Modifier.weight(1f)) {
                                        Text(r.displayName, fontSize = 14.sp)
                                        // The note line is skipped when it is null or blank, which
                                        // keeps rows without notes to one line.
                                        if (!r.note.isNullOrBlank()) Text(r.note, color = Brand.ink3, fontSize = 11.5.sp)
                                    }
                                    Text(r.usageText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }

                    // 关联订单
                    if (d.orders.isNotEmpty()) {
                        DetailSection(title = "关联订单", trailing = "${d.orders.size} 笔") {
                            d.orders.forEach { o ->
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    Column(Modifier.weight(1f)) {
                                        Text("订单 #${o.id}", fontSize = 14.sp)
                                        // Creation time is formatted with date and time, while the
                                        // business dates above use the day-only formatter.
                                        Text(Dates.dayTime(o.createdAt), color = Brand.ink3, fontSize = 11.5.sp)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        Text(Money.yuan(o.amount), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        Text(o.status, color = Brand.ink3, fontSize = 11.5.sp)
                                    }
                                }
                            }
                        }
                    }

                    // 关联项目（交付侧）
                    if (d.projectId > 0) {
                        DetailSection(title = "关联项目", trailing = "交付侧") {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.weight(1f)) {
                                    // Without a project name, the title falls back to the id, and
                                    // the subtitle adds a deadline only when an end date exists.
                                    Text(d.projectName ?: "项目 #${d.projectId}", fontSize = 14.sp)
                                    Text("项目 #${d.projectId}" + (d.projectEndDate?.let { " · 截止 ${Dates.day(it)}" } ?: ""), color = Brand.ink3, fontSize = 11.5.sp)
                                }
                                val ps = d.projectStatus
                                // A null status is labelled as in progress, but its colour is
                                // looked up with an empty string, so label and colour come from
                                // different inputs.
                                StatusBadge(ps ?: "进行中", projectStatusColor(ps ?: ""))
                            }
                        }
                    }

                    // These counts are derived from the lists and fields already loaded, not from
                    // a separate request.
                    DetailSection(title = "业务状态") {
                        DetailRow("资源项", "${d.resources.size} 项")
                        DetailRow("关联订单", "${d.orders.size} 笔")
                        DetailRow("关联项目", if (d.projectId > 0) "1 个" else "0 个")
                        DetailRow("通知次数", "${d.notifyCount} 次")
                    }

                    // The contact and hours rows are fixed text; only the business number comes
                    // from the loaded record.
                    DetailSection(title = "需要帮助") {
                        DetailRow("业务对接", "0000-00000000")
                        DetailRow("服务时间", "周一至周五 9:00–18:00")
                        DetailRow("业务号", "#${d.id}")
                    }
                    // Bottom space so the last section is not flush with the end of the scroll
                    // area.
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}
