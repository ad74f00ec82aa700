/*
 * Reads a numeric qualification id from the back stack entry and hands it, along with navigation
 * callbacks, to the qualification business screen.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.QualificationBusinessScreen

/** 导航图中的资质业务目的地，从参数 `qid` 读取 id 并委托 [QualificationBusinessScreen]。 */
internal class AppNavQualificationBusinessDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the entry has no arguments bundle, the id falls back to 0. A bundle without a qid key
        // also yields 0, through Bundle.getLong's default.
        val qid = entry.arguments?.getLong("qid") ?: 0L
        // Paying always routes to the patent fee destination, and the qualification id is not
        // passed along.
        QualificationBusinessScreen(
            qualificationId = qid,
            onBack = { nav.popBackStack() },
            onPay = { nav.navigate("patent-fee") },
            onLogin = { nav.navigate("login") },
        )
    }
}
