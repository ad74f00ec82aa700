/*
 * Orders tasks newest first by comparing timestamp strings.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.WsTask

/** 按"更新时间"倒序（updatedAt ?: createdAt）。 */
internal class WsOverviewUpdatedComparator : Comparator<WsTask> {
    override fun compare(a: WsTask, b: WsTask): Int {
        // Uses createdAt when updatedAt is null.
        val ka = a.updatedAt ?: a.createdAt ?: ""
        val kb = b.updatedAt ?: b.createdAt ?: ""
        // Comparing b with a reverses the order.
        return kb.compareTo(ka)   // 倒序
    }
}
