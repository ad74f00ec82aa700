/*
 * A Compose screen for posting a service demand: the user fills a form, picks a category and a
 * budget from chip rows, can ask an AI helper to draft the description, and submits. All form
 * values live in remembered mutable states declared at the top of DemandPostScreen, and the
 * coroutine helpers receive those holders so they can write results back. A positive demandId
 * switches the screen from the form to a success view. FormField and ChipRow are the reusable
 * inputs; both hold no state and report each change through a callback.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.DemandCategory
import com.nortafen.app.data.DemandDraft
import com.nortafen.app.data.Session
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import kotlinx.coroutines.launch

/**
 * Categories are kept as display labels, so the category state stores the label text itself, and
 * ChipRow highlights a chip by plain string equality.
 */
private val DEMAND_CATS = DemandCategory.ALL.map { it.label }
/**
 * The budget state holds one of these labels verbatim, or an empty string for no choice; the field
 * is optional, so empty passes validation.
 */
private val DEMAND_BUDGETS = listOf("面议 / 还没定", "1 万以下", "1-3 万", "3-5 万", "5-10 万", "10 万以上")

// 电话:手机号 11 位 1 开头,或 0 开头固话(0\d{2,3}-?\d{7,8}),兼容带横线。
private val PHONE_OK = Regex("^(1\\d{10}|0\\d{2,3}-?\\d{7,8})$")

@Composable
fun DemandPostScreen(
    onBack: () -> Unit,
    onOpenMyDemands: () -> Unit,
    /** 可选预填：需求名称/详细描述的初值,用户可改。 */
    prefill: DemandDraft.Prefill? = null,
) {
    // remember has no keys, so prefill is read only on first composition; a different prefill
    // passed later will not reset fields the user is editing.
    val name = remember { mutableStateOf(prefill?.name.orEmpty()) }
    // Starts empty, which the submit check rejects until a chip is picked; ChipRow's callback here
    // only sets the value, so a category cannot be cleared once chosen.
    val category = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf(prefill?.desc.orEmpty()) }
    val budget = remember { mutableStateOf("") }
    val period = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Zero acts as the not-yet-published marker; any positive id flips the branch below to the
    // success view.
    val demandId = remember { mutableStateOf(0L) }
    val aiLoading = remember { mutableStateOf(false) }
    val aiStatus = remember { mutableStateOf("") }
    // The scope is bound to this composition, so the AI and submit coroutines are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // 页面首次组合时若已登录,用账号显示名(取 @ 前部分)预填联系人,用户可改。
    // 只填空字段 → 不覆盖用户已在编辑框里打的内容。
    LaunchedEffect(Unit) {
        // Example: a display name of "a@b" gives "a"; for "@b" the part before @ is empty, so the
        // whole "@b" is used.
        Session.account()?.let { me ->
            if (contact.value.isBlank()) contact.value = me.displayName.substringBefore("@").ifBlank { me.displayName }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar("发布需求", onBack)

        // The form states are declared above this branch, so they keep their values while the
        // success view is shown.
        if (demandId.value > 0) {
            // 提交成功后的静态成功态。
            Column(modifier = Modifier.padding(Space.xl)) {
                Text("需求已发布", color = Brand.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Space.sm))
                Text("需求编号 #${demandId.value}。已进入公开需求列表，平台会在 1 个工作日内电话核实细节并按分类匹配服务商。",
                    color = Brand.ink2, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(Space.lg))
                PrimaryButton("查看我的需求", onOpenMyDemands, Modifier.fillMaxWidth())
                Spacer(Modifier.height(Space.sm))
                Box(modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(Radius.md))
                    .background(Color.White).clickable { onBack() }, contentAlignment = Alignment.Center) {
                    Text("返回", color = Brand.ink2, fontSize = 13.5.sp)
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = Space.lg, vertical = Space.md)) {

                // FormField refuses any edit longer than 60 characters.
                FormField("需求名称 *", name.value, "例如：预约类小程序开发（含会员与支付）", 60) { name.value = it }
                Spacer(Modifier.height(Space.md))

                Text("需求分类 *", color = Brand.ink2, fontSize = 12.5.sp)
                Spacer(Modifier.height(6.dp))
                ChipRow(DEMAND_CATS, category.value) { category.value = it }
                Spacer(Modifier.height(Space.md))

                // The counter shows the trimmed length against 20, the same measure the submit
                // check uses.
                FormField("详细描述 *（${desc.value.trim().length}/20 字）", desc.value, "要解决什么问题、给谁用、必须有哪些功能、有没有参考对象或已有资料。写得越具体，报价越准。", maxLength = 2000, minLines = 4) { desc.value = it }
                Spacer(Modifier.height(Space.sm))

                // 「AI 帮我写」——基于已填的需求名称/分类/描述,起草一版。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.clip(RoundedCornerShape(Radius.pill))
                        .background(if (aiLoading.value) Brand.blueLight else Color.White)
                        .clickable(enabled = !aiLoading.value) {
                            // The AI helper needs only 2 trimmed characters of name, while
                            // submitting needs 4, so a 2–3 character name can get a draft but
                            // still fail on submit.
                            val n = name.value.trim()
                            if (n.length < 2) { aiStatus.value = "先填需求名称，AI 才知道要写什么"; return@clickable }
                            // Setting aiLoading before the launch disables the chip's click on the
                            // next recomposition, so a second tap cannot start a parallel request.
                            aiStatus.value = ""; aiLoading.value = true
                            // A draft replaces the whole description, including anything the user
                            // had written; a failure leaves it untouched and shows a hint instead.
                            // expandDemandDescription clears the flag, which re-enables the chip.
                            scope.launch { expandDemandDescription(n, category, desc, aiStatus, aiLoading) }
                        }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.width(14.dp).height(14.dp), tint = Brand.blue)
                            Spacer(Modifier.width(5.dp))
                            Text(if (aiLoading.value) "AI 正在写…" else "AI 帮我写", color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    // A status whose text starts with 已 is shown in green; every other message,
                    // including the missing-name hint, is shown in grey.
                    if (aiStatus.value.isNotBlank()) { Spacer(Modifier.width(Space.sm)); Text(aiStatus.value, color = if (aiStatus.value.startsWith("已")) Brand.green else Brand.ink3, fontSize = 11.sp, lineHeight = 15.sp) }
                }
                Spacer(Modifier.height(Space.md))

                Text("预算范围", color = Brand.ink2, fontSize = 12.5.sp)
                Spacer(Modifier.height(6.dp))
                // 预算单选：再点一下同一档取消。
                ChipRow(DEMAND_BUDGETS, budget.value) { budget.value = if (budget.value == it) "" else it }
                Spacer(Modifier.height(Space.md))

                FormField("期望周期（选填）", period.value, "例如：6 周", 30) { period.value = it }
                Spacer(Modifier.height(Space.md))

                FormField("联系人 *", contact.value, "怎么称呼你", 20) { contact.value = it }
                Spacer(Modifier.height(Space.md))
                // A 20-character limit leaves room for the longest number the pattern accepts: a
                // landline with a 4-digit prefix, a dash and 8 digits, which is 13 characters.
                FormField("手机号 *", phone.value, "手机号或座机，仅平台可见", 20) { phone.value = it }
                Spacer(Modifier.height(Space.md))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.width(20.dp).height(20.dp).clip(RoundedCornerShape(4.dp))
                            .background(if (agreed.value) Brand.blue else Color.White).clickable { agreed.value = !agreed.value },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (agreed.value) Text("✓", color = Color.White, fontSize = 13.sp)
                    }
                    Spacer(Modifier.width(Space.sm))
                    Text("我确认需求信息真实，并同意平台把我的联系方式仅用于本次对接", color = Brand.ink2, fontSize = 11.5.sp, lineHeight = 16.sp)
                }

                if (err.value.isNotBlank()) { Spacer(Modifier.height(Space.sm)); Text(err.value, color = Brand.red, fontSize = 12.5.sp) }

                Spacer(Modifier.height(Space.lg))
                // Input is trimmed before checking, and the same trimmed values are sent on, so
                // stray leading or trailing spaces never reach the submission.
                PrimaryButton("提交需求", {
                    val n = name.value.trim(); val d = desc.value.trim(); val c = contact.value.trim(); val ph = phone.value.trim()
                    // The first failing rule wins and only its message is shown. Example: with an
                    // empty name and no category, only the name message appears. When every rule
                    // passes, err becomes empty, which also clears an earlier message.
                    err.value = when {
                        n.length < 4 -> "需求名称至少 4 个字"
                        category.value.isBlank() -> "请选择需求分类"
                        c.isBlank() -> "请填写联系人"
                        // Example: "13800000000" matches as 1 plus ten digits, and "010-12345678"
                        // matches as a landline; a space inside the number fails, because trim
                        // only removes spaces at the ends.
                        !PHONE_OK.matches(ph) -> "请填写正确的手机号或座机"
                        d.length < 20 -> "详细描述至少 20 个字（现在 ${d.length} 字）"
                        !agreed.value -> "请先勾选确认"
                        else -> ""
                    }
                    if (err.value.isBlank()) {
                        // The flag drives the button's loading display; submitDemand receives the
                        // same holder.
                        submitting.value = true
                        // The id is written only when the call returns normally. On an exception the
                        // form stays up with every field as typed.
                        scope.launch { submitDemand(n, d, c, ph, category, budget, period, demandId, err, submitting) }
                    }
                }, Modifier.fillMaxWidth(), loading = submitting.value)

                Spacer(Modifier.height(Space.xxl))
            }
        }
    }
}

@Composable
private fun FormField(label: String, value: String, placeholder: String, maxLength: Int = 200, minLines: Int = 1, onValue: (String) -> Unit) {
    Column {
        Text(label, color = Brand.ink2, fontSize = 12.5.sp)
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.sm)).background(Color.White)
            .padding(horizontal = 12.dp, vertical = 10.dp)) {
            // The placeholder is drawn under the text field in the same Box and only for an empty
            // value, so even a single typed space hides it.
            if (value.isEmpty()) Text(placeholder, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
            // An edit that would exceed maxLength is dropped as a whole, not cut short, so an
            // over-long paste leaves the previous text unchanged.
            BasicTextField(
                value = value, onValueChange = { if (it.length <= maxLength) onValue(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Type.cardDesc.copy(color = Brand.ink),
                minLines = minLines, cursorBrush = SolidColor(Brand.blue),
            )
        }
    }
}

@Composable
private fun ChipRow(options: List<String>, selected: String, onPick: (String) -> Unit) {
    // Only reports the tapped label; toggling or replacing the selection is up to the caller, as
    // the budget and category rows above show. An empty selected string matches no option, so no
    // chip is highlighted.
    LazyRow(contentPadding = PaddingValues(horizontal = 0.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(options) { o ->
            val on = selected == o
            Box(modifier = Modifier.clip(RoundedCornerShape(Radius.pill))
                .background(if (on) Brand.blue else Color.White).clickable { onPick(o) }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                Text(o, color = if (on) Color.White else Brand.ink2, fontSize = 12.sp)
            }
        }
    }
}
