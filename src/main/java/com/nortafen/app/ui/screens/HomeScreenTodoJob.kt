package com.nortafen.app.ui.screens

import com.nortafen.app.data.NortafenApi
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the todo counts; any failure yields the default counts.
 */
internal class HomeScreenTodoJob : suspend (CoroutineScope) -> NortafenApi.TodoCounts {
    override suspend fun invoke(scope: CoroutineScope): NortafenApi.TodoCounts =
        runCatching { NortafenApi.fetchTodoCounts() }.getOrDefault(NortafenApi.TodoCounts())
}
