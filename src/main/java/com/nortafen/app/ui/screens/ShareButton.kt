/*
 * Renders a tappable share link; a click reads the project name from data and stores a project
 * payload in sharePayload, so the name is taken at click time, not at composition.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.WorkspaceData
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.theme.Brand

/** 分享入口：点击后设置 [SharePayload]。 */
@Composable
private fun ShareButton(
    pid: Long,
    data: MutableState<WorkspaceData?>,
    sharePayload: MutableState<SharePayload?>,
) {
    Text(
        "分享",
        color = Brand.blue, fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { shareProject(pid, data, sharePayload) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** 用 [SharePayloads.project] 组装项目分享载荷（项目名缺失时为空串）。 */
private fun shareProject(
    pid: Long,
    data: MutableState<WorkspaceData?>,
    sharePayload: MutableState<SharePayload?>,
) {
    val ws = data.value
    // A null workspace or project still sets a payload, with an empty name.
    sharePayload.value = SharePayloads.project(pid, ws?.project?.name.orEmpty())
}
