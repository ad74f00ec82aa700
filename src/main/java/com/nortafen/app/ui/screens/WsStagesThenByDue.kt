/*
 * Wraps a base comparator and breaks its ties by due day, earliest first.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.WsTask

/** 二级比较：base 相等时按截止日。 */
internal class WsStagesThenByDue(private val base: Comparator<WsTask>) : Comparator<WsTask> {
    override fun compare(a: WsTask, b: WsTask): Int {
        val c = base.compare(a, b)
        return if (c != 0) c else run {
            // A null dayIndex becomes Int.MAX_VALUE, so such tasks sort after dated ties.
            val da = dayIndex(a.due) ?: Int.MAX_VALUE
            val db = dayIndex(b.due) ?: Int.MAX_VALUE
            da.compareTo(db)
        }
    }
}
