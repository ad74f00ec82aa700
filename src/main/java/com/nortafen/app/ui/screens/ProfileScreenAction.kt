package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds ProfileScreen's fourteen callbacks and draws the screen with them when invoked.
 */
internal class ProfileScreenAction(
    private val action0: () -> Unit,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val action5: () -> Unit,
    private val action6: () -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val action9: () -> Unit,
    private val action10: () -> Unit,
    private val action11: () -> Unit,
    private val action12: () -> Unit,
    private val action13: () -> Unit,
    private val arg14: Int,
    private val arg15: Int,
    private val arg16: Int
) {
    @Composable
    operator fun invoke() {
        // Arguments are forwarded unchanged, in ProfileScreen's parameter order.
        ProfileScreen(action0, action1, action2, action3, action4, action5, action6, action7, action8, action9, action10, action11, action12, action13)
    }
}
