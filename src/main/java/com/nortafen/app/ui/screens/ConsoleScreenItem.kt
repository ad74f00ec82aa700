/*
 * Renders a two-by-two grid of resource cards (projects, business, IP, demands) as one lazy list
 * item. Each card shows a count and a detail line when `verified` is true, and otherwise a dash
 * and `hintLocked`. Tapping a card calls `go` with a route key. The project and demand cards first
 * pass the shared `recent` state to `recordConsole`.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.nortafen.app.data.Business
import com.nortafen.app.data.IpKind
import com.nortafen.app.data.IpSummary
import com.nortafen.app.data.Project
import com.nortafen.app.ui.theme.Space

/**
 * 控制台资源卡区：项目、业务、知产、需求四张 ResourceCard，两两一行；未认证时显示占位与提示。
 */
@Composable
internal fun LazyItemScope.ConsoleScreenItem(
    verified: Boolean,
    projects: List<Project>,
    ongoingProjects: Int,
    waitingAccept: Int,
    hintLocked: String,
    go: (String) -> Unit,
    businesses: List<Business>,
    activeBusiness: Int,
    expiringBusiness: Int,
    recent: MutableState<List<Pair<String, String>>>,
    ipCount: Int,
    ipSummary: IpSummary,
    demandsTotal: Int,
    demandsActive: Int,
) {
    // Both rows share this horizontal padding, so the four cards line up in two columns.
    Column(
        modifier = Modifier.padding(horizontal = Space.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Row 1: 项目 + 业务 ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // `weight(1f)` on both cards in a row gives them equal widths after the `Space.sm`
            // gap. For example, a verified user with `ongoingProjects` 3 and `waitingAccept` 1
            // sees the detail line "进行中 3 · 待验收 1", while an unverified user sees "—" and the
            // hint.
            ResourceCard(
                title = "项目",
                value = if (verified) projects.size.toString() else "—",
                subtitle = if (verified) "进行中 $ongoingProjects · 待验收 $waitingAccept" else hintLocked,
                icon = Icons.Filled.FolderOpen,
                tint = Color(0xFF2B4BF2),
                modifier = Modifier.weight(1f),
            ) {
                // `recordConsole` runs before `go`, so the entry is recorded in `recent` before
                // navigation starts.
                recordConsole(recent, "我的项目", "projects")
                go("projects")
            }
            // The business card navigates to "biz" without calling `recordConsole`, unlike the
            // project and demand cards.
            ResourceCard(
                title = "业务",
                value = if (verified) businesses.size.toString() else "—",
                subtitle = if (verified) "生效中 $activeBusiness · 30 天到期 $expiringBusiness" else hintLocked,
                icon = Icons.Filled.BusinessCenter,
                tint = Color(0xFF12A150),
                modifier = Modifier.weight(1f),
            ) { go("biz") }
        }
        // The spacer height equals the horizontal gap, so the vertical and horizontal gaps in the
        // grid match.
        Spacer(Modifier.height(Space.sm))

        // ── Row 2: IP + 需求 ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The headline uses `ipCount`, not a sum of `byKind`. A kind missing from `byKind`
            // makes the map lookup return null, and `orZero` is applied to that result before it
            // is shown.
            ResourceCard(
                title = "知产",
                value = if (verified) ipCount.toString() else "—",
                subtitle = if (verified) "商标 ${ipSummary.byKind[IpKind.TRADEMARK].orZero()} · 专利 ${ipSummary.byKind[IpKind.PATENT].orZero()} · 软著 ${ipSummary.byKind[IpKind.COPYRIGHT].orZero()}" else hintLocked,
                icon = Icons.Filled.VerifiedUser,
                tint = Color(0xFF6B4DFF),
                modifier = Modifier.weight(1f),
            ) { go("certs") }
            // The card shows `demandsTotal` as its value and only the active count in the detail
            // line.
            ResourceCard(
                title = "需求",
                value = if (verified) demandsTotal.toString() else "—",
                subtitle = if (verified) "进行中 $demandsActive" else hintLocked,
                icon = Icons.AutoMirrored.Filled.Assignment,
                tint = Color(0xFFC96A00),
                modifier = Modifier.weight(1f),
            ) {
                // Same order as the project card: record the entry in `recent`, then navigate to
                // "demands".
                recordConsole(recent, "我的需求", "demands")
                go("demands")
            }
        }
    }
}
