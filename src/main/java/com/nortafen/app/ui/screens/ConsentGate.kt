/*
 * Shows a full-screen consent gate that must be passed before the rest of the app. ConsentGate
 * keeps one piece of state, the legal document currently open, and uses it to switch between the
 * consent panel and that document's full text. ConsentPanel keeps no state of its own: link taps,
 * agreeing and exiting all go back up through callbacks. Bullet and DocLink are small text helpers
 * that only the panel uses in this file.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand

/**
 * 全屏的隐私同意门禁。
 * 点「同意并继续」回调 [onAgreed]；点退出按钮直接退出应用。
 * 点协议链接时在本页内打开对应协议全文（见 [LegalScreen]）。
 */
@Composable
fun ConsentGate(onAgreed: () -> Unit) {
    // 当前打开的协议全文，为 null 时显示同意面板
    var legal by remember { mutableStateOf<LegalDoc?>(null) }

    // Painting the theme background over the whole area keeps the gate opaque, whichever branch is
    // showing.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // A delegated var cannot be smart-cast, so legal is read again with !! below; the non-null
        // check on this line is what makes that read valid.
        if (legal != null) {
            // The second argument is the back action, which sets legal to null. The panel then
            // returns scrolled to the top, because its scroll state is remembered inside
            // ConsentPanel and is dropped while a document is shown.
            LegalScreen(legal!!, { legal = null })
        } else {
            // onAgreed is passed straight through, so the gate itself records nothing about
            // consent and the caller decides what agreeing leads to.
            ConsentPanel(
                onDocClick = { legal = it },
                onAgree = onAgreed,
                onExit = { SystemUi.exitApp() },
            )
        }
    }
}

@Composable
private fun ConsentPanel(
    onDocClick: (LegalDoc) -> Unit,
    onAgree: () -> Unit,
    onExit: () -> Unit,
) {
    // fillMaxSize is applied before verticalScroll, so the scroll viewport takes the screen size
    // while the content inside it may be taller.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        // 品牌标识
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(Brand.blue),
            contentAlignment = Alignment.Center,
        ) { Text("松", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(14.dp))
        Text("松鼠云企", color = Brand.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("感谢你的使用。开始之前，请阅读并同意以下条款",
            color = Brand.ink3, fontSize = 13.sp, textAlign = TextAlign.Center)

        Spacer(Modifier.height(26.dp))

        // Rounded card holding the notice text and the two document links.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(18.dp),
        ) {
            Text("我们非常重视你的个人信息保护：", color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(10.dp))
            Bullet("在你点击「同意并继续」之前，我们**不会**收集你的任何个人信息，也**不会**发起任何联网请求；")
            Bullet("我们只收集为完成登录、下单、交付与售后所必需的信息（如手机号、订单信息）；")
            Bullet("本应用不含任何广告，未集成任何统计、推送类第三方 SDK；")
            Bullet("你可以随时在「我的 → 隐私政策」查看全文，并可通过客服申请更正或删除你的信息。")
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each link passes a fixed LegalDoc to onDocClick, and ConsentGate stores it in
                // legal to open that document.
                DocLink("《隐私政策》") { onDocClick(LegalDoc.PRIVACY) }
                Text("和", color = Brand.ink3, fontSize = 14.sp)
                DocLink("《用户服务协议》") { onDocClick(LegalDoc.AGREEMENT) }
            }
        }

        Spacer(Modifier.height(26.dp))

        // Agreeing calls onAgree directly and does not check whether either document was opened.
        PrimaryButton("同意并继续", onAgree, Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        // Declining calls onExit, which ConsentGate wires to SystemUi.exitApp, and changes no
        // state here.
        TextButton(onClick = onExit) {
            Text("暂不同意并退出", color = Brand.ink3, fontSize = 14.sp)
        }

        Spacer(Modifier.height(18.dp))
        Text("运营方：示例运营主体\n客服电话 000-00000000（周一至周五 9:00–18:00）",
            color = Brand.ink3, fontSize = 11.5.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)

    }
}

@Composable
private fun Bullet(s: String) {
    // Top alignment keeps the dot level with the first line when the text wraps onto several
    // lines.
    Row(Modifier.padding(bottom = 7.dp), verticalAlignment = Alignment.Top) {
        Text("·", color = Brand.blue, fontSize = 13.sp, modifier = Modifier.padding(end = 7.dp))
        // 去掉正文里的加粗标记，避免原样露出 **
        Text(s.replace("**", ""), color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun DocLink(s: String, onClick: () -> Unit) {
    // Clipping before clickable limits the press ripple to the rounded shape. Padding after
    // clickable puts the padded area inside the tap target, which enlarges it.
    Text(s, color = Brand.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 4.dp))
}
