/*
 * Shows a form for joining a project with a password that may arrive already filled in, sends that
 * password to NortafenApi.joinProjectViaFlow and reports the outcome inline. The password, busy
 * flag and message text and colour are local Compose state that the click handler updates from a
 * coroutine. Result codes 2 and 3 pass the screen's projectId to onJoined, and any other result
 * shows a red password error. A thrown exception shows its own message instead.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

import kotlinx.coroutines.launch

@Composable
fun JoinProjectScreen(
    projectId: Long,
    projectName: String,
    initialPassword: String,
    onBack: () -> Unit,
    onJoined: (Long) -> Unit,
) {
    // Keyed on initialPassword, so a new prefilled value replaces the field, while user edits
    // survive other recompositions.
    var pwd by remember(initialPassword) { mutableStateOf(initialPassword) }
    // Guards against double submission twice: the click handler ignores taps while it is true, and
    // the button is also disabled.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Starts as the neutral ink colour and is switched to green or red on every finished attempt.
    var messageColor by remember { mutableStateOf(Brand.ink3) }
    // The scope is tied to this composition, so leaving the screen cancels a join that is still
    // running.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar("加入项目", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
        ) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(Space.lg),
            ) {
                // A blank projectName falls back to a generic heading instead of showing an empty
                // label.
                Text(if (projectName.isNotBlank()) "项目：$projectName" else "项目邀请", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Brand.ink)
                Spacer(Modifier.height(4.dp))
                Text("扫码已自动带出项目密码，确认无误后点「加入项目」。", fontSize = 12.5.sp, color = Brand.ink3, lineHeight = 18.sp)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = pwd, onValueChange = { pwd = it },
                    label = { Text("项目密码") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The message area takes up space only when there is text, and each new attempt
                // clears it first.
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(message, fontSize = 12.5.sp, color = messageColor, lineHeight = 18.sp)
                }
                Spacer(Modifier.height(18.dp))
                PrimaryButton(
                    text = if (busy) "加入中…" else "加入项目",
                    onClick = {
                        if (!busy) {
                            // Set synchronously before launching, so a second tap in the same
                            // frame is ignored even before recomposition disables the button.
                            busy = true
                            message = ""
                            scope.launch {
                                try {
                                    // Suspends on the network call, sending only the password and
                                    // not projectId.
                                    val result = NortafenApi.joinProjectViaFlow(pwd)
                                    // Codes 2 and 3 differ only in the text shown; any other
                                    // value, including an unexpected code, falls to the
                                    // wrong-password branch.
                                    when (result) {
                                        2 -> {
                                            message = "加入成功，正在打开项目…"
                                            messageColor = Brand.green
                                            // Navigation uses the projectId passed into this
                                            // screen, not a value returned by the API.
                                            onJoined(projectId)
                                        }
                                        3 -> {
                                            message = "你已经在项目中，正在打开项目…"
                                            messageColor = Brand.green
                                            onJoined(projectId)
                                        }
                                        else -> {
                                            message = "项目密码不正确，请向邀请人确认。"
                                            messageColor = Brand.red
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Shows the exception text verbatim, and the fixed retry text
                                    // only when that message is null.
                                    message = e.message ?: "加入失败，请稍后重试"
                                    messageColor = Brand.red
                                } finally {
                                    // Runs on success, on failure and on cancellation, so the
                                    // button never stays stuck in its loading state.
                                    busy = false
                                }
                            }
                        }
                    },
                    enabled = pwd.isNotBlank() && !busy,
                    loading = busy,
                )
                Spacer(Modifier.height(10.dp))
                // Static hint pointing to the manual join path as an alternative to scanning.
                Text("提示：也可以在「我的项目 → + 加入项目」里手动输入项目密码加入。", fontSize = 11.5.sp, color = Brand.ink3, lineHeight = 17.sp)
            }
        }
    }
}
