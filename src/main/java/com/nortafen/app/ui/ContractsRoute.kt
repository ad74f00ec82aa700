package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.ui.screens.ContractsScreen

@Composable
fun ContractsRoute(scope: AnimatedContentScope, nav: NavHostController, entry: NavBackStackEntry) {
    ContractsScreen(
        onBack = { nav.popBackStack() },
        onOpenLogin = { nav.navigate(Routes.LOGIN) },
        onOpenContract = { id -> nav.navigate(Routes.contract(id)) },
    )
}
