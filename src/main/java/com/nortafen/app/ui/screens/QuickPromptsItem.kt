/*
 * Renders the quick-prompt area of a lazy list. It lays out the QUICK strings two per row as white
 * rounded chips, and tapping a chip sends its text as a chat message. QuickPromptsItem holds
 * MutableState references, not plain values, so any state the send call writes lands in the
 * holders owned by whoever built this item. Calling the instance inside a lazy item emits the
 * whole block.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.AiAgent
import com.nortafen.app.data.CompanySnapshot
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor argument is forwarded unchanged, in this order, to sendAiChatMessage, with the
 * tapped chip's text appended as the last argument.
 */
class QuickPromptsItem(  private val scope: CoroutineScope,  private val busy: MutableState<Boolean>,  private val loaded: MutableState<Boolean>,  private val drafts: MutableState<List<Draft>>,  private val mention: MutableState<AiAgent?>,  private val msgs: MutableState<List<UiMsg>>,  private val input: MutableState<String>,  private val groupScope: MutableState<String>,  private val busyAgent: MutableState<AiAgent?>,  private val deepThink: MutableState<Boolean>,  private val busyLabel: MutableState<String>,  private val profileId: MutableState<Long>,  private val snapshot: MutableState<CompanySnapshot.Snapshot?>,  private val voiceOn: MutableState<Boolean>,  private val canSpeak: MutableState<Boolean> ) { @Composable operator fun invoke(itemScope: LazyItemScope) {
                Spacer(Modifier.height(Space.sm))
                // Quick prompts, two per row; tapping one sends it as a message.
                Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                    // chunked(2) yields pairs plus a final one-element list when QUICK has an odd
                    // count; for example, five prompts give rows of 2, 2 and 1.
                    QUICK.chunked(2).forEach { RowItem ->
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                            // weight(1f) on each chip splits the row's width equally between the
                            // chips in that row.
                            RowItem.forEach { s ->
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(Radius.md))
                                        .background(Color.White)
                                        .clickable {
                                            // Passes the chip's own text s as the message, so
                                            // every tap sends that same text again.
                                            sendAiChatMessage(scope, busy, loaded, drafts, mention, msgs, input, groupScope, busyAgent, deepThink, busyLabel, profileId, snapshot, voiceOn, canSpeak, s)
                                        }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    contentAlignment = Alignment.TopStart
                                ) { Text(s, color = Brand.blue, fontSize = 12.sp) }
                            }
                            // A lone chip would otherwise take the full width; this spacer claims
                            // the second equal share, so the chip stays half width and lines up
                            // with the chips above.
                            if (RowItem.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
    } }
