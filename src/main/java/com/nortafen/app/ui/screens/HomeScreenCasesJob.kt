package com.nortafen.app.ui.screens

import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the home cases; any failure yields an empty list.
 */
internal class HomeScreenCasesJob : suspend (CoroutineScope) -> List<CaseHit> {
    /**
     * Requests four cases; callers cannot tell a failed load from no cases.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CaseHit> =
        runCatching { NortafenApi.fetchHomeCases(4) }.getOrDefault(emptyList())
}
