/*
 * Renders a project's member section: a load error, an empty hint, or the member rows, followed by
 * an invite entry. The caller owns all three MutableState holders. This code only reads the error
 * text and the member list, and it sets showInvite to true when the invite row is tapped, so any
 * dialog is handled elsewhere. The invite entry appears only when the project detail has a
 * non-blank password.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.ProjectDetail
import com.nortafen.app.data.ProjectMember
import com.nortafen.app.ui.theme.Brand

// 成员列表：错误提示 / 空提示 / 成员行，下方为邀请入口（需项目密码）。
@Composable
internal fun MembersContent(d: ProjectDetail, membersErr: MutableState<String>, members: MutableState<List<ProjectMember>>, showInvite: MutableState<Boolean>) {
    // Branch order matters: a non-blank error wins even if the list still holds members, so stale
    // rows are not shown after a failed load.
    when {
        membersErr.value.isNotBlank() -> Text("成员信息暂时无法加载：${membersErr.value}", color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
        members.value.isEmpty() -> Text("还没有成员。可通过「我的项目 → + 加入项目」输入项目密码加入。", color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
        else -> members.value.forEachIndexed { i, m ->
            MemberRow(m, i)
            // Dividers go only between rows, so with three members, indices 0 and 1 get one and
            // index 2 gets none.
            if (i != members.value.lastIndex) { Spacer(Modifier.height(6.dp)); HorizontalDivider(color = Brand.line); Spacer(Modifier.height(6.dp)) }
        }
    }
    Spacer(Modifier.height(12.dp))
    // A null password and a blank password both take the else branch, so there is no invite tap
    // target without a password.
    if (!d.password.isNullOrBlank()) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFEAF1FF)).clickable { showInvite.value = true }.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
        ) { Text("＋ 添加项目成员", color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
    } else {
        Text("未获取到项目邀请密码：请先在项目后台设置「项目密码」，再回到这里邀请成员。", color = Brand.ink3, fontSize = 12.sp, lineHeight = 17.sp)
    }
}
