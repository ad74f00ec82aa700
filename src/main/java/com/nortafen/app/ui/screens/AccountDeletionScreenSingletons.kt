/*
 * Holds two fixed composable blocks for the account deletion screen. The first lists what deletion
 * removes, what is kept by law and what the user loses; the second says requests go through
 * customer service and shows the contact details. Both are mutable module-wide fields, so
 * reassigning one changes what later compositions render.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.theme.Brand

object AccountDeletionScreenSingletons {
  internal var lambda_1: @Composable () -> Unit = {
    BulletLine("**我们会删除或去标识化**：账号与登录凭证、客户档案中的个人信息（公司名称、统一社会信用代码/税号、联系人、手机号）。")
    BulletLine("**我们会依法保留**：已产生的订单、合同、发票、资质等交易与档案凭证（《电子商务法》等要求留存），但会与你的身份脱钩，不再用于向你提供服务。")
    BulletLine("**你会失去**：订单查询与支付、项目/业务进度查看、合同与资质查阅、售后与开票协助。")
  }

  /**
   * Intro text, then four label/value rows, with 8dp of space before the rows and 6dp before the
   * closing hint.
   */
  internal var lambda_2: @Composable () -> Unit = {
    Text(text = "当前注销申请由客服受理（需要核对身份与在办事项，避免误注销）：", color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
    Spacer(modifier = Modifier.height(8.dp))
    DetailRow("受理方式", "客服电话")
    DetailRow("客服电话", "400-000-0000")
    DetailRow("服务时间", "周一至周五 9:00–18:00")
    DetailRow("处理时限", "收到申请后 15 个工作日内")
    Spacer(modifier = Modifier.height(6.dp))
    Text(text = "致电时可直接把我们整理的注销申请信息发给客服，能省一轮核对。", color = Brand.ink3, fontSize = 12.sp, lineHeight = 18.sp)
  }
}
