/*
 * Shows the demand matching solution for the id carried in the back stack entry, and leaving the
 * screen pops the back stack.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.DemandSolutionScreen

/** 需求匹配方案页。 */
class DemandSolutionDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // With no arguments bundle, or no "id" key in it, id is 0L.
        val id = entry.arguments?.getLong("id") ?: 0L
        DemandSolutionScreen(id) { nav.popBackStack() }
    }
}
