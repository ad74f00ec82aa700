/*
 * Chooses what the console's to-do block shows by checking conditions in a fixed priority: not
 * logged in, then not verified, then personal-only, then nothing pending. Each of those cases
 * shows a single prompt and returns early. Only a logged-in, verified company account with at
 * least one pending count reaches the row list. There, each nonzero count gets its own tappable
 * row, and a footer with the month's paid total follows.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Account
import com.nortafen.app.data.Money
import com.nortafen.app.ui.theme.Brand

internal class ConsoleTodoContent(
    private val account: Account?,
    private val onOpenLogin: () -> Unit,
    private val verified: Boolean,
    private val onOpenRealname: () -> Unit,
    private val personalOnly: Boolean,
    private val unpaidCount: Int,
    private val waitingAccept: Int,
    private val expiringBusiness: Int,
    private val expiringIp: Int,
    private val pendingContracts: Int,
    private val onOpenOrders: () -> Unit,
    private val unpaidAmount: Double,
    private val onOpenProjects: () -> Unit,
    private val onOpenBusiness: () -> Unit,
    private val onOpenContracts: () -> Unit,
    private val monthPaid: Double,
) {
    @Composable
    operator fun invoke() {
        if (account == null) {
            TodoHint("登录后按你的企业显示待办。", "去登录", onOpenLogin)
            return
        }
        if (!verified) {
            TodoRow("完成企业实名认证", "未认证", Brand.orange, onOpenRealname)
            Spacer(Modifier.height(4.dp))
            Text(
                "认证后项目、业务、知产、需求与订单才会按认证主体显示。",
                color = Brand.ink3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            return
        }
        if (personalOnly) {
            TodoRow("升级为企业认证", "个人身份", Brand.orange, onOpenRealname)
            Spacer(Modifier.height(4.dp))
            Text(
                "当前以个人身份使用；认证企业后可管理公司项目、合同与资质。",
                color = Brand.ink3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            return
        }
        // Business and IP expiries are summed here, so this hint needs all four counts at zero.
        // For example, with unpaidCount 0, waitingAccept 0, expiringBusiness 0 and expiringIp 2,
        // the sum is 2, so this hint is skipped and the expiry row is shown.
        if (unpaidCount == 0 && waitingAccept == 0 && expiringBusiness + expiringIp == 0 && pendingContracts == 0) {
            TodoHint("暂无待办，交付都在正常推进。", "查看订单", onOpenOrders)
            return
        }
        if (unpaidCount > 0)
            // Only the unpaid-order row uses the red colour and adds the formatted unpaidAmount
            // next to the count.
            TodoRow("待付款订单", "$unpaidCount 笔 · ${Money.yuan(unpaidAmount)}", Brand.red, onOpenOrders)
        if (waitingAccept > 0)
            TodoRow("待验收项目", "$waitingAccept 个", Brand.orange, onOpenProjects)
        if (expiringBusiness + expiringIp > 0)
            // A single row covers both expiry kinds and prints each count, including a zero one;
            // for example, business 0 and IP 2 show as "业务 0 · 知产 2".
            TodoRow("30 天内到期", "业务 $expiringBusiness · 知产 $expiringIp", Brand.orange, onOpenBusiness)
        if (pendingContracts > 0) TodoRow("待签合同", "$pendingContracts 份", Brand.blue, onOpenContracts)
        // The footer is reached only after at least one row has been shown, and monthPaid is
        // formatted the same way as the unpaid amount.
        Spacer(Modifier.height(6.dp))
        Text(
            "本月已支付 ${Money.yuan(monthPaid)} · 数据按当前归属企业统计",
            color = Brand.ink3,
            fontSize = 10.5.sp,
        )
    }
}
