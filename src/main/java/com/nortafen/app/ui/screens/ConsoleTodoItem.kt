/*
 * Wraps the console to-do content as a lazy-list item: a horizontally padded Column holds a titled
 * DetailSection, and its body is a ConsoleTodoContent built from the same values and rendered at
 * once. The invoke needs a LazyItemScope receiver, so it is called from within a lazy list's item
 * block. Every value and callback is passed straight through unchanged. This class adds only the
 * padding, the section title and the verification badge.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.Account
import com.nortafen.app.ui.components.DetailSection

internal class ConsoleTodoItem(
    private val account: Account?,
    private val verified: Boolean,
    private val onOpenLogin: () -> Unit,
    private val onOpenRealname: () -> Unit,
    private val personalOnly: Boolean,
    private val unpaidCount: Int,
    private val waitingAccept: Int,
    private val expiringBusiness: Int,
    private val expiringIp: Int,
    private val pendingContracts: Int,
    private val onOpenOrders: () -> Unit,
    private val unpaidAmount: Double,
    private val onOpenProjects: () -> Unit,
    private val onOpenBusiness: () -> Unit,
    private val onOpenContracts: () -> Unit,
    private val monthPaid: Double,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(Modifier.padding(horizontal = 12.dp)) {
            // The badge only shows for a logged-in account that has not passed real-name verification.
            DetailSection("需要你处理", if (account != null && !verified) "未实名" else null) {
                // Building ConsoleTodoContent and calling it with () runs its composable invoke
                // right here, so a new instance with the current values is made each time this
                // section recomposes.
                ConsoleTodoContent(
                    account = account,
                    onOpenLogin = onOpenLogin,
                    verified = verified,
                    onOpenRealname = onOpenRealname,
                    personalOnly = personalOnly,
                    unpaidCount = unpaidCount,
                    waitingAccept = waitingAccept,
                    expiringBusiness = expiringBusiness,
                    expiringIp = expiringIp,
                    pendingContracts = pendingContracts,
                    onOpenOrders = onOpenOrders,
                    unpaidAmount = unpaidAmount,
                    onOpenProjects = onOpenProjects,
                    onOpenBusiness = onOpenBusiness,
                    onOpenContracts = onOpenContracts,
                    monthPaid = monthPaid,
                )()
            }
        }
    }
}
