/*
 * Wraps IpDueBlock as a lazy list item and turns its single fee action into one of two callbacks,
 * chosen from the right's status and kind.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortafen.app.data.IpKind
import com.nortafen.app.data.IpRight
import com.nortafen.app.data.IpRightStatus

@Composable
fun LazyItemScope.IpDueBlockItem(
    ip: IpRight,
    onOpenAdvisor: () -> Unit,
    onOpenPatentFee: (IpRight) -> Unit,
) {
    IpDueBlock(
        ip = ip,
        onOpenFee = {
            // Rejected rights and non-patents go to the advisor; patents open the fee screen.
            if (ip.status == IpRightStatus.REJECTED) {
                onOpenAdvisor()
            } else if (ip.kind == IpKind.PATENT) {
                onOpenPatentFee(ip)
            } else {
                onOpenAdvisor()
            }
        },
    )
}
