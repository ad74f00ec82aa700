/*
 * Holds the dashboard counts, a per-kind tally and the nearest deadline, and renders that deadline
 * as one display line.
 */
package com.nortafen.app.data

/** Dashboard snapshot. */
data class IpSummary(
    val total: Int,
    val expiring: Int,
    val due90: Int,
    val expired: Int,
    val pending: Int,
    val noFile: Int,
    val byKind: Map<IpKind, Int>,
    val nearest: IpRight?,
    val healthPct: Int,
) {
    val nearestText: String get() {
        // Both a missing right and a missing day count fall back to the same placeholder.
        val r = nearest ?: return "暂无期限任务"
        val d = r.daysLeft ?: return "暂无期限任务"
        return "${r.nextDueLabel} ${r.nextDueDate} · ${d} 天后"
    }
}
