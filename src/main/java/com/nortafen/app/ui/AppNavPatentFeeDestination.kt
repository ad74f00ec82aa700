/*
 * Binds the patent fee screen to navigation: back pops the stack, and the advisors action pushes
 * the fixed advisors route.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.PatentFeeScreen

/** 导航图中的专利费用目的地，渲染 [PatentFeeScreen]。 */
internal class AppNavPatentFeeDestination(private val nav: NavHostController) {
    /**
     * Neither scope nor entry is read, since this screen needs no route arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        PatentFeeScreen(
            onBack = { nav.popBackStack() },
            onAdvisors = { nav.navigate("advisors") },
        )
    }
}
