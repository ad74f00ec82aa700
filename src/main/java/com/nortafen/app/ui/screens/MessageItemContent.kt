/*
 * Renders one chat message, chosen by index from a shared message list, as an item of a lazy list.
 * System messages become a single line. Assistant messages show an agent block with an optional
 * speak action, up to three transfer suggestions on the last reply, then product rows and action
 * chips. User messages show a right-aligned bubble and any attachments. All conversation state
 * comes in as MutableState holders, and these are passed on to transfer when a suggestion is
 * picked.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.AiAgent
import com.nortafen.app.data.AiTeam
import com.nortafen.app.data.CompanySnapshot
import com.nortafen.app.platform.Speech
import com.nortafen.app.ui.theme.Space
import kotlinx.coroutines.CoroutineScope

/** 单条聊天消息渲染，共享状态由外部传入。 */
class MessageItemContent(
    private val messages: MutableState<List<UiMsg>>,
    private val scope: CoroutineScope,
    private val canSpeak: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val groupScope: MutableState<String>,
    private val busyAgent: MutableState<AiAgent?>,
    private val busyLabel: MutableState<String>,
    private val deepThink: MutableState<Boolean>,
    private val profileId: MutableState<Long>,
    private val snapshot: MutableState<CompanySnapshot.Snapshot?>,
    private val voiceOn: MutableState<Boolean>,
    private val onOpenService: (Long) -> Unit,
    private val onAction: (String) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(idx: Int) {
        // Reads the list at composition time, so idx must be a valid index in the current list or
        // this throws.
        val m = messages.value[idx]
        // System messages end here and skip both sender branches.
        if (m.system) {
            SystemLine(m.text)
            return
        }
        when (m.fromUser) {
            false -> {
                // A missing or unknown agent id falls back to the planner's metadata.
                val meta = AiTeam.byId(m.agentId) ?: AiTeam.planner
                val isLast = idx == messages.value.lastIndex
                // The question is the text of the nearest earlier user message. For example, at
                // idx 3 with user messages at 0 and 2, message 2 is used. With none, it is empty,
                // and no transfers are offered.
                val question = messages.value.take(idx)
                    .lastOrNull { it.fromUser }?.text.orEmpty()
                // Offered only when speech is enabled and the text isn't blank; remembered per
                // message so the lambda stays stable across recompositions.
                val onSpeak: (() -> Unit)? = if (canSpeak.value && m.text.isNotBlank())
                    remember(m) { { speakMessage(m) } } else null
                // 末条助手消息推荐其它 Agent 接力（一键转接）。
                val xfer: List<AiAgent> = if (isLast && !busy.value && question.isNotBlank()) {
                    // Drops the current agent and the message's skipTransfer id, then keeps at
                    // most three agents in AiTeam.all order.
                    AiTeam.all.filter { it.id != meta.id && it.id != m.skipTransfer }.take(3)
                } else emptyList()
                // Keyed on scope and question only. The holders themselves are captured, not their
                // values, so transfer gets the same shared states.
                val handoff = remember(scope, question) {
                    { target: AiAgent ->
                        transfer(scope, busy, messages, loaded, groupScope, busyAgent,
                            busyLabel, deepThink, profileId, snapshot, voiceOn, canSpeak, target, question)
                    }
                }
                Column {
                    AgentBlock(
                        agent = meta, text = m.text,
                        speakAction = onSpeak,
                        transfers = xfer,
                        onPickTransfer = handoff,
                    )
                    if (m.products.isNotEmpty()) {
                        Spacer(Modifier.height(Space.sm))
                        // Each click lambda is remembered per callback and item, so recomposition
                        // doesn't allocate new ones.
                        m.products.forEach { p ->
                            ProductRow(p, remember(onOpenService, p) { { onOpenService(p.id) } })
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                    if (m.actions.isNotEmpty()) {
                        Spacer(Modifier.height(Space.sm))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Space.sm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            m.actions.forEach { a ->
                                ActionChip(a.label, remember(onAction, a) { { onAction(a.route) } })
                            }
                        }
                    }
                }
            }
            true -> {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End,
                ) {
                    UserBubble(m.text)
                    if (m.attachments.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        MsgAttachments(m.attachments)
                    }
                }
            }
        }
    }

    /**
     * runCatching discards any exception from Speech.speak, so a failed playback just returns from
     * the click.
     */
    private fun speakMessage(m: UiMsg) {
        runCatching { Speech.speak(m.text) }
    }
}
