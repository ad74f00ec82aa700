/*
 * Stores the 21 callbacks that HomeScreen takes before onOpenBusiness, in the same order, so that
 * composing the screen can wait for a later call to invoke. Each handler is fixed when the object
 * is built, and every call to invoke composes HomeScreen with those same handlers.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds HomeScreen's handlers and actions (in its parameter order) and four dirty Int values, and
 * composes HomeScreen with them.
 */
class HomeScreenCall(
    val onOpenCategory: (Long) -> Unit,
    val onOpenService: (Long) -> Unit,
    val onOpenMarket: () -> Unit,
    val onSearch: (String) -> Unit,
    val onOpenLogin: () -> Unit,
    val onOpenLink: (String) -> Unit,
    val onOpenAccount: () -> Unit,
    val onOpenOrders: () -> Unit,
    val onOpenCase: () -> Unit,
    val onOpenSolution: () -> Unit,
    val onOpenTag: (Long) -> Unit,
    val onOpenCaseList: () -> Unit,
    val onOpenSolutionList: () -> Unit,
    val onOpenAi: () -> Unit,
    val onOpenCart: () -> Unit,
    val onOpenOrder: () -> Unit,
    val onOpenMessages: () -> Unit,
    val onOpenSupport: () -> Unit,
    val onOpenProfile: () -> Unit,
    val onOpenTodo: () -> Unit,
    val onOpenHelp: () -> Unit,
    val changedFlags0: Int,
    val changedFlags1: Int,
    val changedFlags2: Int,
    val changedFlags3: Int,
) {
    @Composable
    operator fun invoke() {
        // The held values go positionally; the order must match HomeScreen's parameters.
        HomeScreen(this.onOpenCategory,
        this.onOpenService,
        this.onOpenMarket,
        this.onSearch,
        this.onOpenLogin,
        this.onOpenLink,
        this.onOpenAccount,
        this.onOpenOrders,
        this.onOpenCase,
        this.onOpenSolution,
        this.onOpenTag,
        this.onOpenCaseList,
        this.onOpenSolutionList,
        this.onOpenAi,
        this.onOpenCart,
        this.onOpenOrder,
        this.onOpenMessages,
        this.onOpenSupport,
        this.onOpenProfile,
        this.onOpenTodo,
        this.onOpenHelp)
    }
}
