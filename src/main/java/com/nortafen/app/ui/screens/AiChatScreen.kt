/*
 * Runs the AI advisor group chat. AiChatScreen keeps every piece of chat state in remembered
 * MutableState holders and passes them to the top-level functions, which read and write them
 * directly rather than returning results. On entry it picks a storage scope, loads the stored
 * turns, then fetches a company snapshot to use as reply context. A send appends the user's
 * message and sets busy. A coroutine then uploads attachments, asks AiConcierge, appends the
 * reply, clears busy, saves, and may hand off through transfer. saveGroup writes only after the
 * loaded flag is set, and both request paths refuse to start while busy is true.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.AiAgent
import com.nortafen.app.data.AiAttachment
import com.nortafen.app.data.AiChatHistory
import com.nortafen.app.data.AiConcierge
import com.nortafen.app.data.AiGroupStore
import com.nortafen.app.data.AiTeam
import com.nortafen.app.data.ChatTurn
import com.nortafen.app.data.CompanySnapshot
import com.nortafen.app.data.GroupTurn
import com.nortafen.app.data.Session
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.data.uploadAiFile
import com.nortafen.app.platform.Speech
import com.nortafen.app.platform.nowMillis
import com.nortafen.app.platform.rememberFilePicker
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 快捷提问：两两一行，点一下直接发出（取自各顾问开场白里的例句）。 */
internal val QUICK = listOf(
    "商标注册多少钱",
    "2 万做个带支付的小程序",
    "小规模代账一年多少钱",
    "给奶茶店做个 logo",
    "食品经营许可证怎么办",
    "你能做什么",
)

/**
 * AI 顾问群聊：五位顾问 + AI 规划师。快捷提问、@ 指定顾问、深度思考、带附件提问、朗读回复、清空记录。
 * 记录按 Profile（没有则账号）存在本地 [AiGroupStore]。
 */
@Composable
fun AiChatScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onService: (Long) -> Unit,
    onNavigate: (String) -> Unit,
) {
    // Sends and transfers launch on this scope, so a reply still in flight is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Single gate for requests in flight: sendAiChatMessage and transfer return early while it is
    // true, and it also disables the clear and send controls.
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    // Picked attachments not yet sent; each keeps its bytes until the next send takes them and
    // empties this list.
    val drafts = remember { mutableStateOf<List<Draft>>(emptyList()) }
    // Agent chosen with @; when set it overrides routing for one send and is reset to null as soon
    // as that send starts.
    val mention = remember { mutableStateOf<AiAgent?>(null) }
    val msgs = remember { mutableStateOf<List<UiMsg>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    // Storage key for AiGroupStore; it stays "guest" until the first effect computes the real
    // scope, and loaded keeps saving off until then.
    val groupScope = remember { mutableStateOf("guest") }
    val busyAgent = remember { mutableStateOf<AiAgent?>(null) }
    val deepThink = remember { mutableStateOf(false) }
    val busyLabel = remember { mutableStateOf("") }
    // Stays 0 for guests or when no profile could be read; it is passed to every AiConcierge call
    // and to CompanySnapshot.
    val profileId = remember { mutableStateOf(0L) }
    // Its text goes to the advisors as context and its summary fills the header subtitle; it stays
    // null for guests or when loading fails.
    val snapshot = remember { mutableStateOf<CompanySnapshot.Snapshot?>(null) }
    // Read-aloud toggle from the header; when on, each successful reply is spoken right after it
    // is saved.
    val voiceOn = remember { mutableStateOf(false) }
    // Speech reports a missing engine or missing Chinese data itself (as a toast), so the read-aloud
    // control is always offered.
    val canSpeak = remember { mutableStateOf(true) }
    // Whether the row of @ agent chips is open above the input.
    val picking = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val loggedIn = Session.isLoggedIn()

    // The callback takes a single file, so with multiple selection each chosen file becomes its
    // own draft.
    val pick = rememberFilePicker(imagesOnly = false, multiple = true) { f ->
        // Keys only tell this screen's drafts apart (removing one removes by key), so each new one
        // takes the next number.
        val key = (drafts.value.maxOfOrNull { it.key } ?: 0L) + 1
        drafts.value = drafts.value + Draft(key, AiAttachment(f.name, f.mimeType, f.bytes.size), f.bytes)
    }

    // 首次进入：定作用域（Profile 优先，其次账号）→ 读本地群聊记录 → 后台汇总企业快照作上下文。
    LaunchedEffect(Unit) {
        // The profile is looked up only when logged in; a failed workspace read gives 0, the same
        // as having no profile.
        val pid = if (loggedIn) runCatching { WorkspaceCache.get().profile?.id }.getOrNull() ?: 0L else 0L
        profileId.value = pid
        // Passing 0 for a missing account id keeps the call total for guests.
        groupScope.value = AiGroupStore.scopeOf(pid, Session.accountId() ?: 0L)
        val turns = AiGroupStore.load(groupScope.value)
        // An empty store starts the list with the planner's opening line rather than leaving it
        // empty.
        msgs.value = if (turns.isEmpty()) listOf(UiMsg(false, AiConcierge.opening(), AiTeam.PLANNER_ID))
        else turns.map { UiMsg(it.fromUser, it.text, it.agentId, it.system, attachments = it.attachments) }
        // Saving waits for this flag, so the stored history is never overwritten by the empty
        // list the screen starts with.
        loaded.value = true
        // Runs after loaded is set, so the chat is usable while the snapshot loads; a failure
        // leaves it null.
        if (loggedIn) snapshot.value = runCatching { CompanySnapshot.load(pid) }.getOrNull()
    }
    // Follows the newest message and the typing line.
    LaunchedEffect(msgs.value.size, busy.value) {
        // Aims one row past the messages while busy: with 4 messages and a reply pending the
        // target index is 5. The effect reruns whenever the count or busy changes.
        val last = msgs.value.size + (if (busy.value) 1 else 0)
        if (last > 0) listState.animateScrollToItem(last)
    }

    // Both item builders get the same state holders as sendAiChatMessage, so the rows and quick
    // prompts read and change this screen's state directly.
    val messageItem = MessageItemContent(msgs, scope, canSpeak, busy, loaded, groupScope, busyAgent, busyLabel,
        deepThink, profileId, snapshot, voiceOn, onService, onNavigate)
    val quickPrompts = QuickPromptsItem(scope, busy, loaded, drafts, mention, msgs, input, groupScope, busyAgent,
        deepThink, busyLabel, profileId, snapshot, voiceOn, canSpeak)

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(end = Space.sm), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { AiChatScreenSingletons.lambda_4() }
            Column(Modifier.weight(1f)) {
                Text("AI 顾问群", color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // Shows the snapshot summary when one was read, otherwise the fixed team line.
                val sub = snapshot.value?.summary.orEmpty()
                Text(if (sub.isNotBlank()) "已读取：$sub" else "5 位顾问 + AI 规划师", color = Brand.ink3, fontSize = 11.sp, maxLines = 1)
            }
            IconButton(onClick = { voiceOn.value = !voiceOn.value }) {
                AiChatScreenSingletons.lambda_2(if (voiceOn.value) Brand.blue else Brand.ink3)
            }
            // Disabled while busy, because a pending reply would otherwise be appended to the
            // freshly cleared list and saved with it.
            IconButton(onClick = {
                // Clearing drops both the group history and the older single-chat history, then
                // starts again from the planner's opening.
                AiGroupStore.clear(groupScope.value)
                AiChatHistory.clear()
                msgs.value = listOf(UiMsg(false, AiConcierge.opening(), AiTeam.PLANNER_ID))
            }, enabled = !busy.value) { AiChatScreenSingletons.lambda_3(Brand.ink2) }
        }
        // Guests get a tappable banner that leads to login.
        if (!loggedIn) {
            Row(
                Modifier.fillMaxWidth().background(Brand.blueLight).clickable { onLogin() }
                    .padding(horizontal = Space.lg, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("登录后可带附件提问，顾问也能结合你的企业情况作答", color = Brand.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("去登录", color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = Space.lg, vertical = Space.md),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Each row is drawn by messageItem inside the list's item scope, indexed into msgs.
            items(msgs.value.size) { idx -> with(messageItem) { invoke(idx) } }
            // Offered until the user has asked something.
            if (loaded.value && msgs.value.none { it.fromUser }) item { quickPrompts(this) }
            // The typing line reads busyLabel, which the send and transfer paths set before their
            // request starts.
            if (busy.value) item { SystemLine(busyLabel.value) }
        }

        // busy is passed as a plain value so the bar recomposes with it; the other holders are
        // shared so the bar can edit them.
        ChatInputBar(
            input, drafts, mention, deepThink, picking, busy.value, loggedIn, pick,
            onSend = {
                sendAiChatMessage(scope, busy, loaded, drafts, mention, msgs, input, groupScope, busyAgent, deepThink,
                    busyLabel, profileId, snapshot, voiceOn, canSpeak, input.value)
            },
        )
    }
}

/**
 * 发送一条消息：先把附件传上去，有可读附件时由对口顾问读过附件再答，否则按原话（或 @ 的顾问）回复；
 * 回复里要求转接时再由 [transfer] 交给对口顾问。
 */
internal fun sendAiChatMessage(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    drafts: MutableState<List<Draft>>,
    mention: MutableState<AiAgent?>,
    msgs: MutableState<List<UiMsg>>,
    input: MutableState<String>,
    groupScope: MutableState<String>,
    busyAgent: MutableState<AiAgent?>,
    deepThink: MutableState<Boolean>,
    busyLabel: MutableState<String>,
    profileId: MutableState<Long>,
    snapshot: MutableState<CompanySnapshot.Snapshot?>,
    voiceOn: MutableState<Boolean>,
    canSpeak: MutableState<Boolean>,
    text: String,
) {
    // Whitespace-only text counts as blank, so a message with only attachments is posted with a
    // placeholder line.
    val question = text.trim()
    val files = drafts.value
    // One question at a time; a message needs text or at least one attachment.
    if (busy.value || (question.isBlank() && files.isEmpty())) return
    val agent = mention.value
    // An @ mention wins; otherwise AiTeam.route picks by the words. The chosen agent labels the
    // wait and the error line, while reply receives the raw mention, which may be null.
    val who = agent ?: AiTeam.route(question)
    // History is everything before this question; system lines are not part of the conversation.
    val history = msgs.value.filter { !it.system }.map { ChatTurn(it.fromUser, it.text) }
    // The placeholder keeps an attachment-only message from showing as an empty bubble.
    msgs.value = msgs.value + UiMsg(true, question.ifBlank { "请看一下附件" }, attachments = files.map { it.att })
    // Index kept so the upload results can replace this message's attachments later, even if other
    // rows are appended meanwhile.
    val userIdx = msgs.value.lastIndex
    // Input, drafts and mention are cleared at once; the draft bytes live on in files for the
    // upload.
    input.value = ""; drafts.value = emptyList(); mention.value = null
    busy.value = true; busyAgent.value = who
    busyLabel.value = if (deepThink.value) "${who.name} 深度思考中…" else "${who.name} 正在回复…"
    // Saved before any network work, so the question is stored even if no reply ever arrives.
    saveGroup(loaded, groupScope, msgs)
    scope.launch {
        // Each attachment is uploaded once; a failed upload stays on the message marked FAILED.
        val atts = files.map { d ->
            val url = uploadAiFile(d.bytes, d.att.name, d.att.mime)
            d.att.copy(url = url.orEmpty(), status = if (url != null) AiAttachment.Status.READY else AiAttachment.Status.FAILED)
        }
        // Replaces only the attachments of this message; every other row is kept as it is.
        if (atts.isNotEmpty()) msgs.value = msgs.value.mapIndexed { i, m -> if (i == userIdx) m.copy(attachments = atts) else m }
        val ready = atts.filter { it.status == AiAttachment.Status.READY }
        val context = snapshot.value?.text?.takeIf { it.isNotBlank() }
        // askDocs is tried only when at least one upload succeeded, and a null from it falls
        // through to a plain reply. An exception from either call becomes null and shows the
        // network line.
        val r = runCatching {
            (if (ready.isNotEmpty()) AiConcierge.askDocs(question.ifBlank { "请看一下附件" }, ready, deepThink.value, who, profileId.value, context) else null)
                ?: AiConcierge.reply(question, agent, history, deepThink.value, profileId.value, context)
        }.getOrNull()
        // An agent id in the reply wins; a blank one falls back to the routed agent.
        msgs.value = msgs.value + if (r != null) {
            UiMsg(false, r.text, r.agentId.ifBlank { who.id }, products = r.products, actions = r.actions)
        } else {
            UiMsg(false, "网络开了小差，这条没能送到顾问，稍后再试。", who.id)
        }
        // The notice is added after the reply, so it shows below the answer.
        if (atts.any { it.status == AiAttachment.Status.FAILED }) msgs.value = msgs.value + UiMsg(false, "有附件没传上去（需登录，单个不超过 8MB）", system = true)
        busy.value = false; busyAgent.value = null; busyLabel.value = ""
        saveGroup(loaded, groupScope, msgs)
        // Speech starts only after busy is cleared and the turn is saved.
        if (r != null && voiceOn.value && canSpeak.value) Speech.speak(r.text)
        // The answering agent asked for the owner of this topic, who then answers the same question.
        r?.transferTo?.let { AiTeam.byId(it) }?.let { target ->
            transfer(scope, busy, msgs, loaded, groupScope, busyAgent, busyLabel, deepThink, profileId, snapshot,
                voiceOn, canSpeak, target, question)
        }
    }
}

/** 转接：把 [question] 交给 [target] 重新回答；接手的回复不再推荐把话转回给交出的人。 */
internal fun transfer(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    messages: MutableState<List<UiMsg>>,
    loaded: MutableState<Boolean>,
    groupScope: MutableState<String>,
    busyAgent: MutableState<AiAgent?>,
    busyLabel: MutableState<String>,
    deepThink: MutableState<Boolean>,
    profileId: MutableState<Long>,
    snapshot: MutableState<CompanySnapshot.Snapshot?>,
    voiceOn: MutableState<Boolean>,
    canSpeak: MutableState<Boolean>,
    target: AiAgent,
    question: String,
) {
    // Normally passes: sendAiChatMessage clears busy just before calling here.
    if (busy.value || question.isBlank()) return
    // The last agent message is the one handing over; its id is stored as skipTransfer on the new
    // reply so that reply does not offer a transfer back.
    val from = messages.value.lastOrNull { !it.fromUser && !it.system }?.agentId.orEmpty()
    // History is taken before the notice is added, and it includes the answer that asked for the
    // transfer.
    val history = messages.value.filter { !it.system }.map { ChatTurn(it.fromUser, it.text) }
    // The notice is a system line, so later history filters drop it.
    messages.value = messages.value + UiMsg(false, "已请${target.name}接手", system = true)
    busy.value = true; busyAgent.value = target
    busyLabel.value = if (deepThink.value) "${target.name} 深度思考中…" else "${target.name} 正在回复…"
    scope.launch {
        val context = snapshot.value?.text?.takeIf { it.isNotBlank() }
        // The target is always passed explicitly, and attachments are not sent again.
        val r = runCatching { AiConcierge.reply(question, target, history, deepThink.value, profileId.value, context) }.getOrNull()
        // On failure the fallback line names the target, and products and actions become empty.
        messages.value = messages.value + UiMsg(
            false, r?.text ?: "网络开了小差，${target.name}暂时没接上，稍后再试。", target.id,
            products = r?.products.orEmpty(), actions = r?.actions.orEmpty(), skipTransfer = from,
        )
        busy.value = false; busyAgent.value = null; busyLabel.value = ""
        // A transferTo in this reply is not followed, so one question is handed over at most once.
        saveGroup(loaded, groupScope, messages)
        if (r != null && voiceOn.value && canSpeak.value) Speech.speak(r.text)
    }
}

/** 写回本地群聊记录（读完历史之后才写）。 */
private fun saveGroup(loaded: MutableState<Boolean>, groupScope: MutableState<String>, msgs: MutableState<List<UiMsg>>) {
    // Before the history is read, writing would replace stored turns with the starting list.
    if (!loaded.value) return
    val now = nowMillis()
    // Rewrites the whole list, and every turn gets the time of this save rather than the time it
    // was said.
    AiGroupStore.save(groupScope.value, msgs.value.map { GroupTurn(it.fromUser, it.text, it.agentId, it.system, now, it.attachments) })
}

/** 输入区：@ 顾问、附件草稿、深度思考开关、输入框与发送。 */
@Composable
private fun ChatInputBar(
    input: MutableState<String>,
    drafts: MutableState<List<Draft>>,
    mention: MutableState<AiAgent?>,
    deepThink: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    busy: Boolean,
    loggedIn: Boolean,
    pick: () -> Unit,
    onSend: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = Space.md, vertical = Space.sm)) {
        // Choosing a chip sets the mention and closes the picker.
        if (picking.value) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(AiTeam.all) { a ->
                    ActionChip("@${a.name}") { mention.value = a; picking.value = false }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        // Tapping the mention tag removes it.
        mention.value?.let { a ->
            Text("@${a.name} ×", color = Color(a.color), fontSize = 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { mention.value = null }.padding(vertical = 4.dp))
        }
        drafts.value.forEach { d ->
            Text("${d.att.name} · ${d.att.sizeText} ×", color = Brand.ink2, fontSize = 12.sp,
                modifier = Modifier.clickable { drafts.value = drafts.value.filter { it.key != d.key } }.padding(vertical = 4.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("@", color = if (picking.value) Brand.blue else Brand.ink2, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(CircleShape).clickable { picking.value = !picking.value }.padding(8.dp))
            // Uploading needs a session, so the attach control only shows once logged in.
            if (loggedIn) {
                IconButton(onClick = pick, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.AttachFile, contentDescription = "添加附件", tint = Brand.ink2, modifier = Modifier.size(20.dp))
                }
            }
            // The pill only flips deepThink; the send and transfer paths read it when each request
            // starts.
            Row(
                Modifier.clip(RoundedCornerShape(Radius.pill))
                    .background(if (deepThink.value) Brand.blueLight else Brand.bg)
                    .clickable { deepThink.value = !deepThink.value }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AiChatScreenSingletons.lambda_1(if (deepThink.value) Brand.blue else Brand.ink3)
                Spacer(Modifier.width(3.dp))
                Text("深度思考", color = if (deepThink.value) Brand.blue else Brand.ink3, fontSize = 11.5.sp)
            }
            Spacer(Modifier.width(Space.sm))
            Box(Modifier.weight(1f).clip(RoundedCornerShape(Radius.md)).background(Brand.bg).padding(horizontal = 10.dp, vertical = 9.dp)) {
                // The hint is drawn under the field in the same Box, only while the text is empty.
                if (input.value.isEmpty()) Text("直接说事，或 @ 指定顾问", color = Brand.ink3, fontSize = 13.sp)
                BasicTextField(
                    value = input.value, onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Type.cardDesc.copy(color = Brand.ink),
                    maxLines = 4, cursorBrush = SolidColor(Brand.blue),
                )
            }
            Spacer(Modifier.width(Space.sm))
            // Matches the early return in sendAiChatMessage, so an enabled button always leads to
            // a send.
            val canSend = !busy && (input.value.isNotBlank() || drafts.value.isNotEmpty())
            Text(
                "发送", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(Radius.pill))
                    .background(if (canSend) Brand.blue else Brand.ink3)
                    .clickable(enabled = canSend) { onSend() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** 系统提示行（转接、上传失败、回复中）。 */
@Composable
internal fun SystemLine(text: String) {
    Text(text, color = Brand.ink3, fontSize = 11.5.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}

/** 顾问发言：头像 + 名字 + 气泡；可朗读，可一键转给其他顾问。 */
@Composable
internal fun AgentBlock(
    agent: AiAgent,
    text: String,
    speakAction: (() -> Unit)?,
    transfers: List<AiAgent>,
    onPickTransfer: (AiAgent) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.size(32.dp).clip(CircleShape).background(Color(agent.color)), contentAlignment = Alignment.Center) {
            Text(agent.short, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(Space.sm))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(agent.name, color = Brand.ink2, fontSize = 11.5.sp)
                // The read-aloud control appears only when a speak action is given.
                if (speakAction != null) {
                    Spacer(Modifier.width(Space.sm))
                    Row(Modifier.clip(RoundedCornerShape(Radius.pill)).clickable { speakAction() }.padding(horizontal = 4.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        AiChatScreenSingletons.lambda_5(Brand.blue)
                        Spacer(Modifier.width(2.dp))
                        Text("朗读", color = Brand.blue, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text, color = Brand.ink, fontSize = 13.5.sp, lineHeight = 20.sp,
                modifier = Modifier.clip(RoundedCornerShape(Radius.md)).background(Color.White).padding(horizontal = 12.dp, vertical = 9.dp),
            )
            // Transfer chips appear only for a non-empty list; each chip hands its agent to
            // onPickTransfer.
            if (transfers.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    transfers.forEach { t -> ActionChip("问问${t.name}") { onPickTransfer(t) } }
                }
            }
        }
    }
}

/** 回复下方的操作胶囊（打开订单、发布需求…）。 */
@Composable
internal fun ActionChip(label: String, onClick: () -> Unit) {
    Text(
        label, color = Brand.blue, fontSize = 12.sp, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(Radius.pill)).border(1.dp, Brand.blue, RoundedCornerShape(Radius.pill))
            .clickable { onClick() }.padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/** 用户发言：右侧品牌色气泡。 */
@Composable
internal fun UserBubble(text: String) {
    Text(
        text, color = Color.White, fontSize = 13.5.sp, lineHeight = 20.sp,
        modifier = Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(Radius.md)).background(Brand.blue)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

/** 随消息发出的附件：名称、大小与上传状态。 */
@Composable
internal fun MsgAttachments(attachments: List<AiAttachment>) {
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        attachments.forEach { a ->
            val state = when (a.status) {
                AiAttachment.Status.UPLOADING -> "上传中"
                AiAttachment.Status.READY -> "已上传"
                AiAttachment.Status.FAILED -> "上传失败"
            }
            Text("${a.name} · ${a.sizeText} · $state", color = if (a.status == AiAttachment.Status.FAILED) Brand.red else Brand.ink2,
                fontSize = 11.5.sp, modifier = Modifier.clip(RoundedCornerShape(Radius.sm)).background(Color.White).padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}

/** 深度思考图标。 */
@Composable
internal fun ThinkIcon(tint: Color) {
    Icon(Icons.Filled.Psychology, contentDescription = "深度思考", tint = tint, modifier = Modifier.size(16.dp))
}

/** 朗读图标。 */
@Composable
internal fun SpeakerIcon(tint: Color, size: Dp = 20.dp) {
    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "朗读", tint = tint, modifier = Modifier.size(size))
}

/**
 * 通用形态的对话列表内容：错误提示、消息、发送中提示。[messages] 里是 [UiMsg] 时逐条渲染，其它状态不参与。
 */
internal fun aiChatLazyListContent(
    enabled: Boolean,
    thinking: MutableState<Any?>,
    scope: CoroutineScope,
    snackbarHostState: MutableState<Any?>,
    messages: MutableState<Any?>,
    sessions: MutableState<Any?>,
    currentSessionId: MutableState<Any?>,
    errorMessage: MutableState<Any?>,
    isSending: MutableState<Any?>,
    input: MutableState<Any?>,
    actionLog: MutableState<Any?>,
    remoteService: MutableState<Any?>,
    playbackService: MutableState<Any?>,
    reloadSessions: (Any?) -> Any?,
    reloadMessages: (Any?) -> Any?,
    pendingScrollId: MutableState<Any?>,
    macroRunning: MutableState<Any?>,
    macroProgress: MutableState<Any?>,
    listScope: LazyListScope,
) {
    (errorMessage.value as? String)?.takeIf { it.isNotBlank() }?.let { e -> listScope.item { SystemLine(e) } }
    // The list arrives untyped; anything that is not a UiMsg is dropped, and a null value gives no
    // rows.
    val rows = (messages.value as? List<*>).orEmpty().filterIsInstance<UiMsg>()
    listScope.items(rows.size) { i ->
        val m = rows[i]
        // System rows are checked first, so they never draw as bubbles. An unknown agent id falls
        // back to the planner, without read-aloud or transfer chips.
        when {
            m.system -> SystemLine(m.text)
            m.fromUser -> UserBubble(m.text)
            else -> AgentBlock(AiTeam.byId(m.agentId) ?: AiTeam.planner, m.text, null, emptyList()) {}
        }
    }
    // The line shows only when the value is exactly Boolean true.
    if (isSending.value == true) listScope.item { SystemLine("正在回复…") }
}
