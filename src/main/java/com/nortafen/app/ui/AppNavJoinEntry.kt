/*
 * Shows the join-project screen from the pid, name and pwd route arguments, then routes on the
 * result: a positive joined id opens that workspace in place of the join entry, and any other
 * result just pops back.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.JoinProjectScreen

internal class AppNavJoinEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing pid gives 0, and a missing name or pwd becomes an empty string through
        // orEmpty.
        val pid = entry.arguments?.getLong("pid") ?: 0L
        val pname = entry.arguments?.getString("name").orEmpty()
        val pwd = entry.arguments?.getString("pwd").orEmpty()
        JoinProjectScreen(
            projectId = pid,
            projectName = pname,
            initialPassword = pwd,
            onBack = { nav.popBackStack() },
            onJoined = { joinedId ->
                if (joinedId > 0) {
                    // Replace the join screen with the workspace so back does not return to it
                    nav.navigate(Routes.workspace(joinedId)) {
                        // This string is matched against registered route patterns, so it must
                        // equal the join destination's template for the join entry to be removed.
                        popUpTo("join?pid={pid}&pwd={pwd}&name={name}") { inclusive = true }
                    }
                } else {
                    nav.popBackStack()
                }
            },
        )
    }
}
