/*
 * Renders one project's card from a list by index. A tap on the card passes the project's id to
 * the open callback, and the details action opens its detail URL.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.nortafen.app.data.Project
import com.nortafen.app.ui.components.openUrl

/** 列表中第 index 个项目的卡片：点击打开项目，详情按钮打开其详情链接 */
@Composable
internal fun LazyItemScope.ProjectItemContent(
    projects: List<Project>,
    onOpenProject: (Long) -> Unit,
    index: Int,
) {
    // index must lie within projects' bounds; an out-of-range value throws here.
    val p = projects[index]
    ProjectCard(
        p,
        { onOpenProject(projects[index].id) },
        { openUrl(projects[index].detailUrl) },
    )
}
