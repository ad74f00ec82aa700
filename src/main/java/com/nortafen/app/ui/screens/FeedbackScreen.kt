/*
 * Implements a feedback screen that switches between three views held in one `mode` state: a
 * suggestion form, a success page after sending, and a list of the user's earlier suggestions. All
 * form fields, list results and flags live as remembered state in `FeedbackScreen`. The stateless
 * bodies (`FormBody`, `SentBody`, `SuggestionCard`) only render values and report edits back
 * through callbacks. `submit()` validates the trimmed input locally, then calls
 * `AppFeedback.submit` in a coroutine and moves to the success view on a returned id. The list
 * view loads through a `LaunchedEffect` keyed on the mode and a retry counter.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.AppFeedback
import com.nortafen.app.data.Dates
import com.nortafen.app.data.Demand
import com.nortafen.app.data.HtmlText
import com.nortafen.app.data.Session
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

// 手机号 1 开头 11 位,或带区号的座机号。
private val PHONE_OK = Regex("^(1\\d{10}|0\\d{2,3}-?\\d{7,8})$")

/**
 * 意见反馈 — 表单、提交成功页、「我的建议」列表。
 *
 * 主内容 `weight(1f)`、CyTopBar 留顶。
 *
 * 发送**之前**校验、校验失败不发请求;提交时按钮进入忙碌态。
 */
@Composable
fun FeedbackScreen(onBack: () -> Unit = {}, onLogin: () -> Unit = {}) {
    // Read on every recomposition, not remembered, so the header action, hint texts and success
    // text follow the current session.
    val loggedIn = Session.isLoggedIn()
    var mode by remember { mutableStateOf(Mode.FORM) }

    // Preselects the first kind, so `AppFeedback.KINDS` must not be empty or `first()` throws.
    var kind by remember { mutableStateOf(AppFeedback.KINDS.first()) }
    var form_title by remember { mutableStateOf("") }
    var form_detail by remember { mutableStateOf("") }
    var form_contact by remember { mutableStateOf("") }
    var form_phone by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf("") }
    // Holds the id returned by a successful submit for the success page, and is reset to 0 by
    // "再提一条".
    var sentId by remember { mutableStateOf(0L) }

    // List state survives leaving the list view, but is refetched whenever the list view is
    // entered again.
    var rows by remember { mutableStateOf<List<Demand>>(emptyList()) }
    var listLoading by remember { mutableStateOf(false) }
    var listError by remember { mutableStateOf("") }
    // Only a counter to restart the list effect: each retry click adds 1, which changes the effect
    // key.
    var reloadKey by remember { mutableStateOf(0) }

    val scope = rememberCoroutineScope()

    // 联系人为空时默认回填账号 displayName 的 @ 前部分。
    LaunchedEffect(Unit) {
        // With no account there is nothing to prefill and the effect ends.
        val acc = Session.account() ?: return@LaunchedEffect
        // An existing contact is never overwritten. For example, a display name of "dev@host"
        // gives "dev", and "@host" gives a blank head, so the whole name is used instead.
        if (form_contact.isBlank()) {
            val head = acc.displayName.substringBefore("@")
            form_contact = head.ifBlank { acc.displayName }
        }
    }

    // 「我的建议」列表:切到列表视图 / 点重试时拉取。
    LaunchedEffect(mode, reloadKey) {
        // The effect also restarts when leaving the list view, and it returns here without
        // touching the loaded rows.
        if (mode != Mode.LIST) return@LaunchedEffect
        listLoading = true
        listError = ""
        // If the mode changes while loading, the effect is cancelled. Rethrowing the cancellation
        // keeps it from being shown as a network error, and `finally` still clears the loading
        // flag.
        try {
            rows = AppFeedback.mine(20)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message, or a fallback text if it has none, and then
            // `ErrorBox` offers a retry.
            listError = e.message ?: "网络异常"
        } finally {
            listLoading = false
        }
    }

    // Uses trimmed values for checks and for sending, so "  abc " counts as 3 characters. The
    // contact is sent as typed.
    fun submit() {
        val title = form_title.trim()
        val detail = form_detail.trim()
        val phone = form_phone.trim()
        // 发送之前校验,校验失败不发请求。
        val err = when {
            kind.isBlank() -> "请选择建议类型"
            title.length < 4 -> "标题至少 4 个字，一句话说清想改什么"
            // The length in the message is the trimmed length, the same count shown in the detail
            // field label.
            detail.length < AppFeedback.DESC_MIN -> "详细描述至少 10 个字（现在 ${detail.length} 字）"
            // An empty phone is allowed. Otherwise it must fully match `PHONE_OK`: "12345678901"
            // passes as 1 plus ten digits, and "021-1234567" passes as an area code plus a 7-digit
            // number.
            phone.isNotBlank() && !phone.matches(PHONE_OK) ->
                "手机号格式不对，也可以留空"
            else -> ""
        }
        formError = err
        // Nothing is sent and `submitting` stays false when any check fails.
        if (err.isNotBlank()) return
        // Set before the coroutine starts, so the button shows its busy state at once.
        submitting = true
        scope.launch {
            // 提交时再校验一次类型和联系人。
            val submitErr = when {
                kind.isBlank() -> "请选择建议类型"
                phone.isNotBlank() && !phone.matches(PHONE_OK) -> "手机号格式不对，也可以留空"
                else -> ""
            }
            // Repeats the kind and phone checks on the captured trimmed values, and on failure
            // clears the busy flag before leaving.
            if (submitErr.isNotBlank()) { formError = submitErr; submitting = false; return@launch }
            // Any thrown error becomes the form error text. Only success switches to the success
            // view and stores the id.
            runCatching { AppFeedback.submit(kind, title, detail, form_contact, phone) }.fold(
                onSuccess = { id ->
                    sentId = id
                    formError = ""
                    mode = Mode.SENT
                },
                onFailure = { formError = it.message ?: "网络异常" },
            )
            // Runs after both outcomes, so the button leaves its busy state either way.
            submitting = false
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        // Back from the list goes to the form, while back from the form or success view leaves the
        // screen through `onBack`. The "我的建议" link appears only when logged in and on the form.
        CyTopBar(
            title = if (mode == Mode.LIST) "我的建议" else "意见反馈",
            onBack = { if (mode == Mode.LIST) mode = Mode.FORM else onBack() },
            actions = {
                if (loggedIn && mode == Mode.FORM) {
                    Text(
                        "我的建议",
                        color = Brand.blue,
                        fontSize = 12.5.sp,
                        modifier = Modifier.clickable { mode = Mode.LIST },
                    )
                }
            },
        )

        // Each body gets `weight(1f)`, so it fills the space below the top bar inside this column.
        when (mode) {
            // Title and detail edits above their maximum lengths are dropped here, in addition to
            // the length check inside `FormField`.
            Mode.FORM -> FormBody(
                modifier = Modifier.weight(1f),
                loggedIn = loggedIn,
                kind = kind, onKindChange = { kind = it },
                title = form_title, onTitleChange = { if (it.length <= AppFeedback.TITLE_MAX) form_title = it },
                detail = form_detail, onDetailChange = { if (it.length <= AppFeedback.DESC_MAX) form_detail = it },
                contact = form_contact, onContactChange = { form_contact = it },
                phone = form_phone, onPhoneChange = { form_phone = it },
                error = formError, submitting = submitting,
                onLogin = onLogin, onViewMine = { mode = Mode.LIST }, onSubmit = { submit() },
            )
            // "再提一条" clears the title, detail, id and error, but keeps the kind, contact and phone
            // for the next suggestion.
            Mode.SENT -> SentBody(
                modifier = Modifier.weight(1f),
                id = sentId, loggedIn = loggedIn,
                onViewMine = { mode = Mode.LIST },
                onAgain = { form_title = ""; form_detail = ""; sentId = 0L; formError = ""; mode = Mode.FORM },
                onBack = onBack,
            )
            // Order matters: loading wins over an error, and an error wins over an empty list, so
            // stale rows are hidden while refetching.
            Mode.LIST -> Box(Modifier.weight(1f)) {
                when {
                    listLoading -> LoadingBox("正在读取…")
                    // Bumping `reloadKey` restarts the list effect with the same mode.
                    listError.isNotBlank() -> ErrorBox(listError, onRetry = { reloadKey += 1 })
                    rows.isEmpty() -> EmptyBox(
                        "还没有提交过建议",
                        "遇到不顺手的地方，随时告诉我们。",
                        actionLabel = "去提一条",
                        onAction = { mode = Mode.FORM },
                    )
                    else -> LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(Space.md),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Items are addressed by index. A trailing spacer item adds bottom room
                        // after the last card.
                        items(rows.size) { i ->
                            val r = rows[i]
                            SuggestionCard(r)
                        }
                        item { Spacer(Modifier.height(Space.lg)) }
                    }
                }
            }
        }
    }
}

// ── 表单 ────────────────────────────────────────────────────────

@Composable
private fun FormBody(
    modifier: Modifier,
    loggedIn: Boolean,
    kind: String, onKindChange: (String) -> Unit,
    title: String, onTitleChange: (String) -> Unit,
    detail: String, onDetailChange: (String) -> Unit,
    contact: String, onContactChange: (String) -> Unit,
    phone: String, onPhoneChange: (String) -> Unit,
    error: String,
    submitting: Boolean,
    onLogin: () -> Unit,
    onViewMine: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Scrolls as a whole, so the fixed-height top bar stays visible while the long form moves.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.lg, vertical = Space.md),
    ) {
        // 说明卡
        CyCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Space.lg)) {
                Text(
                    "你的建议会进产品需求池",
                    color = Brand.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                // The hint about "我的建议" is appended only for logged-in users, since the list entry
                // is only offered to them.
                Text(
                    "提交后会生成一条需求记录，1–3 个工作日内由产品同学查看；采纳的会排进后续版本。" +
                        if (loggedIn) "处理状态可在右上角「我的建议」里看。" else "",
                    color = Brand.ink2,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // Logged-out users can still submit. This row only warns that the suggestion won't
                // be linked to an account and offers `onLogin`.
                if (!loggedIn) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "当前未登录：建议照样能提交，但不会绑定账号、之后就查不到了。",
                            color = Color(0xFF8A5A00),
                            fontSize = 11.5.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(Space.sm))
                        Text(
                            "去登录",
                            color = Brand.blue,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.clickable(onClick = onLogin),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(Space.lg))

        // 建议类型 — 每行 3 个的多行网格。
        Text("建议类型 *", color = Brand.ink2, fontSize = 12.5.sp)
        Spacer(Modifier.height(6.dp))
        // Chips are laid out three per row, and the highlighted chip is the one equal to the
        // current `kind` string.
        ChipGrid(
            items = AppFeedback.KINDS, selected = kind, perRow = 3, onSelect = onKindChange,
        )
        Spacer(Modifier.height(Space.md))

        // The counter in the label uses the raw, untrimmed title length.
        FormField(
            label = "标题 *（${title.length}/40）",
            value = title,
            placeholder = "一句话说清你想要什么，例如：首页能不能记住上次看的分类",
            maxLength = AppFeedback.TITLE_MAX,
            onValueChange = onTitleChange,
        )
        Spacer(Modifier.height(Space.md))
        // Shows the trimmed length, the same value `submit()` checks against
        // `AppFeedback.DESC_MIN`.
        FormField(
            label = "详细描述 *（${detail.trim().length}/10 字起）",
            value = detail,
            placeholder = "在哪个页面、想做什么、现在为什么不顺手；如果能说清「什么情况下会用到」更好。",
            maxLength = AppFeedback.DESC_MAX,
            lines = 5,
            onValueChange = onDetailChange,
        )
        Spacer(Modifier.height(Space.md))
        // Contact and phone are limited to 20 characters only by `FormField`. Phone format is
        // checked at submit time, not while typing.
        FormField(
            label = "联系人（选填）",
            value = contact,
            placeholder = "怎么称呼你",
            maxLength = 20,
            onValueChange = onContactChange,
        )
        Spacer(Modifier.height(Space.md))
        FormField(
            label = "手机号（选填）",
            value = phone,
            placeholder = "需要跟你确认细节时才会用到",
            maxLength = 20,
            onValueChange = onPhoneChange,
        )

        // Shows whichever error `submit()` last stored, whether from local validation or a failed
        // request.
        if (error.isNotBlank()) {
            Spacer(Modifier.height(Space.sm))
            Text(error, color = Brand.red, fontSize = 12.5.sp, lineHeight = 18.sp)
        }

        Spacer(Modifier.height(Space.lg))
        // `loading` mirrors `submitting`, which is true from a passed validation until the request
        // ends.
        PrimaryButton(
            text = "提交建议",
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            loading = submitting,
        )
        Spacer(Modifier.height(Space.sm))
        Text(
            "建议只进平台内部需求池，不会公开到需求市场；提交即表示同意我们为改进产品使用这条反馈。",
            color = Brand.ink3,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
        // The second entry to the list is offered only to logged-in users, like the top bar link.
        if (loggedIn) {
            Spacer(Modifier.height(Space.md))
            Text(
                "查看我提交过的建议",
                color = Brand.blue,
                fontSize = 12.5.sp,
                modifier = Modifier.clickable(onClick = onViewMine),
            )
        }
        Spacer(Modifier.height(Space.xxl))
    }
}

// ── 成功 ─────────────────────────────────────────────────────────

@Composable
private fun SentBody(
    modifier: Modifier,
    id: Long,
    loggedIn: Boolean,
    onViewMine: () -> Unit,
    onAgain: () -> Unit,
    onBack: () -> Unit,
) {
    // Takes the weight modifier from the caller and scrolls, so the buttons stay reachable on
    // short screens.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(Space.lg),
    ) {
        CyCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Space.xl)) {
                // 成功圆点
                Box(
                    Modifier
                        .width(44.dp)
                        .height(44.dp)
                        .clip(RoundedCornerShape(Radius.pill))
                        .background(Brand.green.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✓", color = Brand.green, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(Space.md))
                Text("建议已提交", color = Brand.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Shows the id returned by `AppFeedback.submit`.
                Text("编号 #$id", color = Brand.ink2, fontSize = 12.5.sp)
                Spacer(Modifier.height(Space.sm))
                // Logged-out users are told to note the id, since they have no list to find it in
                // later.
                Text(
                    text = if (loggedIn)
                        "产品同学会在 1–3 个工作日内查看。处理状态可在「我的建议」里跟进；如果需要跟你确认细节，我们会用你留的联系方式找你。"
                    else
                        "这条建议没有绑定账号，先记下编号 #$id。登录后再提建议，就能在「我的建议」里看处理状态。",
                    color = Brand.ink2,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        Spacer(Modifier.height(Space.lg))
        // The list button is shown only when logged in, because the list needs a bound account.
        if (loggedIn) {
            PrimaryButton("查看我的建议", onViewMine, Modifier.fillMaxWidth())
            Spacer(Modifier.height(Space.sm))
        }
        // Plain clickable boxes are used for the secondary actions, while `PrimaryButton` is kept
        // for the main one.
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(Radius.md))
                .background(Color.White)
                .clickable(onClick = onAgain),
            contentAlignment = Alignment.Center,
        ) { Text("再提一条", color = Brand.ink2, fontSize = 13.5.sp) }
        Spacer(Modifier.height(Space.sm))
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { Text("返回设置", color = Brand.ink3, fontSize = 13.sp) }
        Spacer(Modifier.height(Space.xl))
    }
}

// ── 我的建议(平台 mine 存量) ────────────────────────────────────

@Composable
private fun SuggestionCard(r: Demand) {
    // Renders one `Demand` as read-only: it has badges and text, but no click actions.
    CyCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The status text and colour both come from `AppFeedback` helpers applied to the
                // same `status` value.
                StatusBadge(AppFeedback.statusLabel(r.status), AppFeedback.statusColor(r.status))
                if (r.tag.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    StatusBadge(r.tag, Brand.blue)
                }
                // The weighted spacer pushes the id to the right edge, whether or not a tag badge
                // is present.
                Spacer(Modifier.weight(1f))
                Text("#${r.id}", color = Brand.ink3, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The title is capped at two lines with an ellipsis, so long titles don't change the
            // card height without limit.
            Text(
                AppFeedback.displayTitle(r),
                color = Brand.ink,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The description is first passed through `displayDetail`, then reduced to plain text.
            // The body block is skipped entirely if the result is blank.
            val body = HtmlText.plain(AppFeedback.displayDetail(r.desc))
            if (body.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    body,
                    color = Brand.ink2,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The date line appears only when `createdAt` is non-null.
            r.createdAt?.let {
                Spacer(Modifier.height(8.dp))
                Text("${Dates.day(it)} 提交", color = Brand.ink3, fontSize = 11.sp)
            }
        }
    }
}

// ── 组件 ─────────────────────────────────────────────────────────

@Composable
private fun FormField(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int = 200,
    lines: Int = 1,
    onValueChange: (String) -> Unit,
) {
    // Stateless field: the caller owns the text, and edits go out only through `onValueChange`.
    Column {
        Text(label, color = Brand.ink2, fontSize = 12.5.sp)
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.sm))
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The placeholder sits in the same `Box` under the text field and is drawn only while
            // the value is empty.
            if (value.isEmpty()) {
                Text(placeholder, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
            // An edit that would exceed `maxLength` is dropped whole, not cut down. For example,
            // with a limit of 20 and 18 characters typed, pasting 5 more leaves the field
            // unchanged.
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= maxLength) onValueChange(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Type.cardDesc.copy(color = Brand.ink),
                minLines = lines,
                cursorBrush = SolidColor(Brand.blue),
            )
        }
    }
}

/** 多行 chip 网格,每行 perRow 个。 */
@Composable
private fun ChipGrid(
    items: List<String>,
    selected: String,
    perRow: Int,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // `chunked` splits the items into rows of `perRow`. For example, 7 kinds with `perRow = 3`
        // give rows of 3, 3 and 1, and the last row is left-aligned.
        for (row in items.chunked(perRow)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (l in row) {
                    // Selection is by string equality, so a `selected` value not in `items`
                    // highlights no chip.
                    val on = l == selected
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(Radius.pill))
                            .background(if (on) Brand.blue else Color.White)
                            .clickable { onSelect(l) }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    ) { Text(l, color = if (on) Color.White else Brand.ink2, fontSize = 12.sp) }
                }
            }
        }
    }
}
