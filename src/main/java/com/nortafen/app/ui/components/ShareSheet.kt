/*
 * Shows a share dialog anchored to the bottom of the screen, built from a payload. It lists share
 * actions, four per row, and which actions appear depends on the payload and on what the device
 * supports. A single busy flag in Compose state is shared with the WeChat helper through getter
 * and setter lambdas. While busy is set, every cell, the close button, the cancel strip and
 * outside dismissal are blocked, and a progress row is shown. Posters are rendered on
 * Dispatchers.Default inside the remembered scope, then the sheet shares them or shows a toast.
 * Dismissal after a poster or WeChat share happens only once that share step reports success.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.nortafen.app.platform.SystemUi
import com.nortafen.app.platform.WeChatShare
import com.nortafen.app.platform.renderSharePoster
import com.nortafen.app.platform.sharePosterSupported
import com.nortafen.app.platform.shareImage
import com.nortafen.app.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShareSheet(payload: SharePayload, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // 分享进行中置忙：期间禁用各按钮，并忽略关闭请求。
    var busy by remember { mutableStateOf(false) }
    // Checked once per composition lifetime because of remember; if isAvailable throws, WeChat is
    // treated as unavailable rather than crashing the sheet.
    val canDirect = remember { runCatching { WeChatShare.isAvailable() }.getOrDefault(false) }
    // A non-blank url is needed for the WeChat actions and decides whether the copy action copies
    // the link or the text.
    val canCard = !payload.url.isNullOrBlank()
    // Insertion order is display order. With WeChat available, a url set and posters supported,
    // five actions result (two WeChat, poster, copy link, more), laid out as rows of 4 and 1.
    val actions = buildList<ShareAction> {
        if (canDirect && canCard) {
            add(ShareAction("wxSession", "微信好友", Color(0xFF07C160), Icons.Rounded.Chat) {
                shareToWeChat(scope, { busy }, { busy = it }, payload, onDismiss, timeline = false)
            })
            add(ShareAction("wxTimeline", "朋友圈", Color(0xFF07C160), Icons.Rounded.Groups) {
                shareToWeChat(scope, { busy }, { busy = it }, payload, onDismiss, timeline = true)
            })
        }
        if (sharePosterSupported()) add(ShareAction("poster", "生成分享图", Color(0xFF4F6BFF), Icons.Rounded.Image) {
            // This guard catches a second tap that lands before recomposition has disabled the
            // cell.
            if (!busy) {
                busy = true
                scope.launch {
                    // 海报在 Default dispatcher 上生成。
                    val png = withContext(Dispatchers.Default) {
                        renderSharePoster(
                            payload.title,
                            payload.subtitle,
                            payload.meta,
                            payload.qrUrl ?: payload.url.orEmpty(),
                            "让企业服务更简单"
                        )
                    }
                    // Busy is cleared before the result is handled, so the failure toasts leave
                    // the sheet usable again.
                    busy = false
                    if (png == null) SystemUi.toast("分享图生成失败，可以改用「复制链接」")
                    else if (!shareImage(png, "nortafen-share", payload.title, payload.text)) {
                        SystemUi.toast("没有可用的分享应用，可以改用「复制链接」")
                    } else onDismiss()    // 只在分享窗口确实弹出后才收起底单
                }
            }
        })
        add(ShareAction(if (canCard) "copyLink" else "copyText", if (canCard) "复制链接" else "复制文案", Color(0xFF6B7A99), Icons.Rounded.Link) {
            // canCard being true means url is non-null and non-blank here.
            if (canCard) SystemUi.copyToClipboard(payload.url!!, "分享链接")
            else SystemUi.copyToClipboard(payload.text, "分享文案")
            onDismiss()
        })
        add(ShareAction("system", "更多", Color(0xFF8A93A8), Icons.Rounded.Share) {
            SystemUi.shareText(payload.text, payload.title)
            onDismiss()
        })
    }
    // usePlatformDefaultWidth = false lets the sheet span the full width. Outside taps and back
    // presses go through onDismissRequest, so busy blocks them too.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = true, usePlatformDefaultWidth = false)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .background(Color.White)
                    .padding(bottom = 22.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth().height(52.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weighted spacers on both sides keep the title centred, whatever the width of
                    // the close button.
                    Spacer(Modifier.weight(1f))
                    Text("分享至", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        IconButton(onClick = { if (!busy) onDismiss() }, enabled = !busy) {
                            Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Brand.ink2)
                        }
                    }
                }
                Text(payload.title, color = Brand.ink3, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 20.dp))
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp)) {
                    // Splits the actions into rows of at most four.
                    actions.chunked(4).forEach { row ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            row.forEach { ShareCell(it, !busy) }
                            // Pads a short last row with weighted spacers so every cell keeps a
                            // quarter of the width; a row with one action gets three spacers.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                if (busy) Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Brand.blue, strokeWidth = 2.dp)
                    // The same text appears during WeChat shares, since they also render a poster
                    // first.
                    Spacer(Modifier.size(8.dp)); Text("正在生成分享图…", color = Brand.ink3, fontSize = 12.sp)
                }
                // The clickable area spans the whole strip, and it is disabled while busy.
                Box(
                    Modifier.fillMaxWidth().height(52.dp)
                        .clickable(enabled = !busy, onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) { Text("取消", color = Brand.ink2, fontSize = 14.sp) }
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/**
 * Lives outside the composable, so it reads and writes busy only through the lambdas. It returns
 * at once if a share is already running.
 */
private fun shareToWeChat(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    payload: SharePayload,
    onDismiss: () -> Unit,
    timeline: Boolean
) {
    if (isBusy()) return
    setBusy(true)
    scope.launch {
        // The rendered image may be null; it is passed to shareWebpage either way, so a failed
        // render does not stop the webpage share.
        val png = withContext(Dispatchers.Default) {
            renderSharePoster(
                payload.title,
                payload.subtitle,
                payload.meta,
                payload.qrUrl ?: payload.url.orEmpty(),
                "让企业服务更简单"
            )
        }
        val ok = WeChatShare.shareWebpage(
            payload.title,
            payload.text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
            payload.url.orEmpty(),
            png,
            timeline
        )
        // Busy is cleared whatever the outcome, before dismissing or showing the toast.
        setBusy(false)
        if (ok) onDismiss()
        else SystemUi.toast("微信没有接住这次分享：请确认已安装微信，且开放平台的应用签名与本机安装包一致")
    }
}

/**
 * The RowScope receiver gives each cell weight(1f), so cells share a row equally. When disabled,
 * the click is off, the icon background drops to 45% alpha, and the label switches to ink3.
 */
@Composable
private fun RowScope.ShareCell(action: ShareAction, enabled: Boolean) {
    Column(
        Modifier.weight(1f).clickable(enabled = enabled, onClick = action.onClick).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 不可用时降低图标底色的透明度。
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(if (enabled) action.tint else action.tint.copy(alpha = 0.45f)),
            contentAlignment = Alignment.Center
        ) { Icon(action.icon, action.label, tint = Color.White, modifier = Modifier.size(24.dp)) }
        Spacer(Modifier.height(7.dp))
        Text(action.label, color = if (enabled) Brand.ink2 else Brand.ink3, fontSize = 11.5.sp)
    }
}
