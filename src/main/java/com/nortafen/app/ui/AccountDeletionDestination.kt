/*
 * Hosts the account deletion screen as a navigation destination, and the screen's back action pops
 * the current entry off the controller's back stack.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.AccountDeletionScreen

/** 注销账号页。 */
class AccountDeletionDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AccountDeletionScreen(onBack = { nav.popBackStack() })
    }
}
