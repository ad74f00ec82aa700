package com.nortafen.app.ui.screens

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.SolutionHit
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the recommended solutions; any failure yields an empty list.
 */
internal class HomeScreenSolutionsJob : suspend (CoroutineScope) -> List<SolutionHit> {
    /**
     * Requests six solutions; callers cannot tell a failed load from an empty result.
     */
    override suspend fun invoke(scope: CoroutineScope): List<SolutionHit> =
        runCatching { NortafenApi.fetchRecommendedSolutions(6) }.getOrDefault(emptyList())
}
