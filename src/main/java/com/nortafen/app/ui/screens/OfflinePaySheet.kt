/*
 * Shows a modal form for recording an offline bank transfer against one order, collecting a payer
 * name, a transaction serial number, an optional note and a required proof file. All form values
 * live in remembered Compose state inside this one composable; the file picker writes the chosen
 * file into that state and the submit button reads it back. Submitting runs a coroutine that first
 * uploads the proof through OrderPayApi.uploadProof, then passes the returned file id and URL to
 * submitOfflinePay, and hands the result to onSubmitted. While a request is in flight, the
 * submitting flag blocks dismissal, file picking, removal and both buttons.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.nortafen.app.data.Money
import com.nortafen.app.data.OrderPayApi
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.rememberFilePicker
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand

import kotlinx.coroutines.launch

/**
 * 对公转账（线下支付）弹窗：填写转账人、流水号、备注并上传汇款凭证后提交。
 */
@Composable
fun OfflinePaySheet(
    orderId: Long,
    amount: Double?,
    onDismiss: () -> Unit,
    onSubmitted: (OrderPayApi.OfflineSubmitted) -> Unit,
) {
    // Form state is kept with remember, so it survives recomposition but starts empty again each
    // time the sheet re-enters composition.
    var payer by remember { mutableStateOf("") }
    var tno by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var proof by remember { mutableStateOf<PickedFile?>(null) }
    // Set true just before the coroutine starts and set false again on both the success and the
    // failure path, so the form never stays locked after a request ends.
    var submitting by remember { mutableStateOf(false) }
    // An empty string means no error; the message block further down renders only when this is not
    // blank.
    var error by remember { mutableStateOf("") }
    // The scope belongs to this composable, so a running submission is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Returns a function that the proof row calls on tap; the callback stores the delivered file
    // in proof, replacing any earlier pick.
    val picker = rememberFilePicker(false) { proof = it }

    // Back press and outside taps are ignored while submitting; the platform default width is
    // turned off so the 94% width below takes effect.
    Dialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Card is 94% of the window width and at most 640dp tall, with a fixed header, a scrolling
        // middle and a fixed button row.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 640.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 4.dp)) {
                Text("对公转账（线下支付）", color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // amount is optional; when it is null the suffix is empty and the header shows
                // only the order number.
                val amountStr = amount?.let { " · 应付 ${Money.yuan(it)}" } ?: ""
                Text("订单 #$orderId$amountStr", color = Brand.ink2, fontSize = 12.5.sp)
            }

            // weight(1f, fill = false) lets this scrolling section shrink to fit under the 640dp
            // cap while the header and button row keep their size, without stretching it when the
            // content is short.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
            ) {
                Spacer(Modifier.height(8.dp))
                // Input is cut to 40 characters on every edit, so pasted longer text is silently
                // truncated.
                OutlinedTextField(
                    value = payer,
                    onValueChange = { payer = it.take(40) },
                    label = { Text("转账人 / 公司全称 *") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.height(10.dp))
                // Whitespace is removed before the 60-character cap, so pasting "AB 12 34" stores
                // "AB1234".
                OutlinedTextField(
                    value = tno,
                    onValueChange = { tno = it.filterNot { c -> c.isWhitespace() }.take(60) },
                    label = { Text("交易流水号 *") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.height(10.dp))
                // Multi-line field with a fixed 76dp height, capped at 200 characters.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(200) },
                    label = { Text("备注") },
                    modifier = Modifier.fillMaxWidth().height(76.dp),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.height(12.dp))

                Text("汇款凭证（必传）", color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The whole row is the tap target for the picker and is disabled while submitting.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Brand.line, RoundedCornerShape(10.dp))
                        .clickable(enabled = !submitting) { picker() }
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            proof?.name ?: "选择银行回单截图 / PDF",
                            color = if (proof != null) Brand.ink else Brand.ink2,
                            fontSize = 13.5.sp,
                            fontWeight = if (proof != null) FontWeight.Medium else FontWeight.Normal,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            when {
                                proof == null -> "支持图片与 PDF，单个文件不超过 8MB"
                                // The limit is 8 * 1024 * 1024 = 8,388,608 bytes; a file of
                                // exactly that size passes and one byte more shows this red
                                // warning. The same limit is checked again on submit.
                                proof!!.bytes.size > 8 * 1024 * 1024 -> "文件超过 8MB，请压缩后再选"
                                else -> "${proof!!.bytes.size.formatSize()} · 点击可重新选择"
                            },
                            color = when {
                                proof != null && proof!!.bytes.size > 8 * 1024 * 1024 -> Brand.red
                                else -> Brand.ink3
                            },
                            fontSize = 11.5.sp,
                        )
                    }
                    // The remove button appears only when a file is chosen; clearing proof also
                    // turns the submit button off through its enabled condition.
                    if (proof != null) {
                        Spacer(Modifier.width(8.dp))
                        TextButton(onClick = { proof = null }, enabled = !submitting) { Text("移除") }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // 操作规范提示
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brand.orange.copy(alpha = 0.08f))
                        .padding(12.dp),
                ) {
                    Text(
                        "· 收款账户（户名/账号/开户行）请向顾问索取，或致电 0755-00000000。\n" +
                            "· 转账时请在附言里写「订单号 #$orderId」，便于财务核对。\n" +
                            "· 提交后订单转为「待确认收款」，财务核对到账后才算支付成功（一般 1 个工作日内）。\n" +
                            "· 同一订单不要重复提交；金额有变化时先联系顾问。",
                        color = Brand.ink2, fontSize = 11.5.sp, lineHeight = 18.sp,
                    )
                }
                // Errors from validation or from the network call appear here, below the tips,
                // inside the scrolling area.
                if (error.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
                }
                Spacer(Modifier.height(8.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { if (!submitting) onDismiss() }, enabled = !submitting) { Text("取消") }
                Spacer(Modifier.width(8.dp))
                // Enabled only when not submitting, the trimmed payer has at least 2 characters,
                // the trimmed serial number has at least 4 and a proof is chosen. The size limit
                // is not part of that condition, so an oversized file leaves the button active and
                // the check in onClick is what stops it.
                PrimaryButton(
                    text = if (submitting) "提交中…" else "提交线下支付",
                    onClick = {
                        if (proof == null) {
                            // A guard in onClick itself, separate from the enabled condition.
                            error = "请先上传汇款凭证截图"
                            return@PrimaryButton
                        }
                        val f = proof!!
                        if (f.bytes.size > 8 * 1024 * 1024) {
                            // Rejects an oversized proof before any upload starts and leaves
                            // submitting false so the user can pick another file.
                            error = "凭证超过 8MB，请压缩后再传"
                            return@PrimaryButton
                        }
                        error = ""
                        submitting = true
                        scope.launch {
                            // The upload must finish first because the submit call needs its
                            // fileId and url; an exception from either call lands in the catch.
                            try {
                                val up = OrderPayApi.uploadProof(proof!!.bytes, proof!!.name, proof!!.mimeType)
                                val result = OrderPayApi.submitOfflinePay(
                                    orderId = orderId,
                                    payer = payer,
                                    tno = tno,
                                    proofId = up.fileId,
                                    proofUrl = up.url,
                                    note = note,
                                )
                                // The flag is cleared before the callback so the form is usable
                                // again if the caller keeps the sheet open.
                                submitting = false
                                onSubmitted(result)
                            } catch (e: Exception) {
                                submitting = false
                                // Shows the exception message, falling back to a generic text when
                                // the message is null.
                                error = e.message ?: "提交失败，请稍后重试"
                            }
                        }
                    },
                    loading = submitting,
                    enabled = !submitting && payer.trim().length >= 2 && tno.trim().length >= 4 && proof != null,
                    modifier = Modifier.size(width = 150.dp, height = 48.dp),
                )
            }
        }
    }
}

/**
 * Formats a byte count with 1024-based units, rounding down at every step.
 */
private fun Int.formatSize(): String = when {
    // One decimal place with integer math: 1,572,864 bytes times 10 is 15,728,640, divided by
    // 1,048,576 gives 15, shown as "1.5 MB". Multiplying by 10L widens to Long so large counts
    // cannot overflow Int.
    this >= 1024 * 1024 -> "${(this * 10L / (1024 * 1024)).let { "${it / 10}.${it % 10} MB" }}"
    // Whole kilobytes, truncated: 2,000 bytes shows as "1 KB".
    this >= 1024 -> "${this / 1024} KB"
    else -> "$this B"
}
