/*
 * Provides two footers for paged lists. The private class keeps shared state holders; a click on
 * its button launches a coroutine that fetches the next page of the user's tasks and appends it to
 * the list. The fetch uses the selected project ids, the status for the current filter and the
 * trimmed search text. The internal function is stateless and shows either end-of-list text or a
 * button.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private class LoadMoreFooter(
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val projectIds: MutableState<List<Long>>,
    private val filter: MutableState<String>,
    private val input: MutableState<String>,
    private val items: MutableState<List<NortafenApi.TaskItem>>,
    private val total: MutableState<Int>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            // Swapping the button for a spinner while the flag is set stops a second click from
            // starting an overlapping request.
            if (loadingMore.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Brand.blue)
            else TextButton(
                onClick = {
                    scope.launch {
                        // The flag is set before the suspending fetch so the spinner shows at
                        // once.
                        loadingMore.value = true
                        try {
                            val pids = projectIds.value
                            // Picks the entry whose first equals the current filter and uses its
                            // second as the status; if none matches, the resulting exception is
                            // caught below.
                            val status = TASK_FILTERS.first { it.first == filter.value }.second
                            val q = input.value.trim()
                            // Next page starts after the items already loaded, 20 per page
                            val page = NortafenApi.fetchMyTasks(
                                pids, status, q, items.value.size, 20,
                            )
                            // Assigning a new list, rather than changing the old one, is what
                            // makes the state change recompose.
                            items.value = items.value + page.items
                            total.value = page.total
                        } catch (e: Exception) {
                            // Cancellation is rethrown so a cancelled coroutine ends normally
                            // instead of showing an error.
                            if (e is CancellationException) throw e
                            error.value = e.message ?: "加载失败"
                        } finally {
                            // Runs on success, failure and cancellation, so the spinner never
                            // stays stuck.
                            loadingMore.value = false
                        }
                    }
                },
            ) { Text("加载更多") }
        }
    }
}

/**
 * 分页列表末行：[done] 时显示「已经到底了」，否则是「加载更多」按钮（[loading] 时显示加载中并不可点）。
 */
@Composable
internal fun LoadMoreFooter(done: Boolean, loading: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
        // When done, no button is shown, so no further request can start.
        if (done) Text("已经到底了", color = Brand.ink3, fontSize = 12.sp)
        else TextButton(onClick = onClick, enabled = !loading) { Text(if (loading) "加载中…" else "加载更多") }
    }
}
