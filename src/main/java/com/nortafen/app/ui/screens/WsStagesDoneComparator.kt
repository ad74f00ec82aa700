/*
 * Orders tasks by done flag, unfinished first, since false is less than true.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.WsTask

/** 按完成状态排序（未完成优先）。 */
internal class WsStagesDoneComparator : Comparator<WsTask> {
    override fun compare(a: WsTask, b: WsTask): Int = a.done.compareTo(b.done)
}
