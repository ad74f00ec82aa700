/*
 * Hosts the demand posting screen with prefill read from DemandDraft and callbacks that pop back
 * or replace the form with the demands list.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nortafen.app.data.DemandDraft
import com.nortafen.app.ui.screens.DemandPostScreen

/** 发布求助；完成后返回并进入求助列表。 */
internal class AppNavDemandPostDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // 取出预填的求助内容，仅在首次组合时读取
        val prefill = remember { DemandDraft.take() }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Popping first removes the form from the stack, so Back from the list skips it.
        val onDone = remember(nav) { { nav.popBackStack(); nav.navigate("demands") } }
        DemandPostScreen(onBack, onDone, prefill)
    }
}
