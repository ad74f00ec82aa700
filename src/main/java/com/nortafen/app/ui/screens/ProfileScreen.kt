/*
 * Builds the profile tab as one vertically scrolling column: an account card, two sections of
 * navigation rows and, when signed in, a logout button. The only state it reads is
 * Session.account(), called directly during composition. Every row and button only invokes one of
 * the callbacks passed in, so the caller owns all navigation. ProfileRow and ProfileDivider are
 * the row and separator used inside each DetailSection.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Session
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Overlay
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 「我的」：账号卡（未登录为登录入口）+ 各入口 + 退出登录。退出清会话与记住的凭据后交给 [onLogout]。
 */
@Composable
fun ProfileScreen(
    onOpenMessages: () -> Unit,
    onOpenAdvisors: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenDemands: () -> Unit,
    onOpenProjectSquare: () -> Unit,
    onOpenContracts: () -> Unit,
    onOpenCerts: () -> Unit,
    onOpenBusiness: () -> Unit,
    onOpenCompanyProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenDistributor: () -> Unit,
    onOpenLogin: () -> Unit,
    onLogout: () -> Unit,
) {
    // Read on every recomposition, so coming back from login shows the new account.
    val account = Session.account()
    // Modifiers placed before verticalScroll act on the viewport, so diffuseBackground covers the
    // screen and stays still while content scrolls. The horizontal padding comes after the scroll,
    // so it insets the scrolled content.
    Column(
        Modifier.fillMaxSize().diffuseBackground().verticalScroll(rememberScrollState())
            .padding(horizontal = Space.lg),
    ) {
        Text(
            "我的", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Brand.ink,
            modifier = Modifier.padding(start = Space.xs, top = Space.xl, bottom = Space.lg),
        )
        // 账号卡
        Row(
            Modifier.fillMaxWidth().padding(bottom = Space.md)
                .clip(RoundedCornerShape(Radius.lg)).background(Grad.hero)
                .then(if (account == null) Modifier.clickable { onOpenLogin() } else Modifier)
                .padding(Space.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the card's modifier chain, the bottom padding comes first, so the gap lies
            // outside the card. Clip precedes the background and the optional clickable, so the
            // gradient and the touch ripple both follow the rounded corners. The clickable is
            // added only when account is null, which makes the whole card a login entry.
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(Overlay.white20),
                contentAlignment = Alignment.Center,
            ) {
                // When signed out, the avatar and the name line show fixed placeholder text
                // instead of account data.
                Text(account?.initial ?: "松", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                Text(account?.displayName ?: "登录 / 注册", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The subtitle takes the first available of prettyPhone, then email, then the id.
                // For example, an account with no phone or email and id 42 shows "账号 #42".
                Text(
                    if (account == null) "登录后查看订单、项目与企业档案"
                    else account.prettyPhone ?: account.email ?: "账号 #${account.id}",
                    color = Overlay.white70, fontSize = 12.5.sp,
                )
            }
            // The chevron appears only while signed out, the same condition under which the card
            // is clickable.
            if (account == null) Text("›", color = Color.White, fontSize = 20.sp)
        }

        // ProfileDivider goes between rows but not after the last one, in this section and the
        // next.
        DetailSection("我的服务") {
            ProfileRow("消息通知", "待办提醒与到期通知", onOpenMessages)
            ProfileDivider()
            ProfileRow("我的订单", "订单进度、支付与交付", onOpenOrders)
            ProfileDivider()
            ProfileRow("我的需求", "发布过的需求与处理进度", onOpenDemands)
            ProfileDivider()
            ProfileRow("我的项目", "项目进度、节点与交付物", onOpenProjectSquare)
            ProfileDivider()
            ProfileRow("我的合同", "签署状态与实付进度", onOpenContracts)
            ProfileDivider()
            ProfileRow("知产与证书", "商标、专利、软著与资质", onOpenCerts)
            ProfileDivider()
            ProfileRow("我的业务", "在办业务、开通与到期时间", onOpenBusiness)
        }
        DetailSection("账户") {
            ProfileRow("企业账户与档案", "实名认证、切换企业归属", onOpenCompanyProfile)
            ProfileDivider()
            ProfileRow("我的钱包", "余额与充值", onOpenWallet)
            ProfileDivider()
            ProfileRow("邀请好友", "专属邀请链接与推广收益", onOpenDistributor)
            ProfileDivider()
            ProfileRow("行业顾问", "找顾问评估需求", onOpenAdvisors)
            ProfileDivider()
            ProfileRow("设置与关于", "反馈、隐私、账号注销、检查更新", onOpenSettings)
        }
        // Logout is offered only to a signed-in account.
        if (account != null) {
            // Session.clear runs before onLogout, so whatever onLogout triggers already finds the
            // session cleared.
            GhostButton(
                "退出登录",
                onClick = {
                    // Logout also forgets the remembered password, so the session guard cannot
                    // sign the user back in silently.
                    Session.clear()
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Keeps the last item clear of the screen bottom when scrolled to the end.
        Spacer(Modifier.height(Space.xxl))
    }
}

/**
 * Draws one tappable navigation row. Clickable is applied before the vertical padding, so the
 * padding is part of the touch area. The weighted text column takes all free width, which keeps
 * the chevron at the right edge.
 */
@Composable
private fun ProfileRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = Brand.ink3, fontSize = 11.5.sp)
        }
        Text("›", color = Brand.ink3, fontSize = 18.sp)
    }
}

/**
 * Separator between ProfileRows, drawn in the brand line colour at 70% opacity.
 */
@Composable
private fun ProfileDivider() {
    HorizontalDivider(color = Brand.line.copy(alpha = .7f))
}
