/*
 * Callable action that hands the captured right's id to onOpenIp when invoked.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.IpRight

/** 点击条目 → 跳到该条目的 IP 详情。 */
internal class IpOpenRightAction(private val onOpenIp: (Long) -> Unit, private val right: IpRight) : () -> Unit {
    override fun invoke() { onOpenIp(right.id) }
}
