/*
 * Draws the footer row of the orders list and fetches the next page when its button is tapped. The
 * class holds state cells shared with the screen and passes them all to loadMore. loadMore refuses
 * to start while another load is running or the list is finished. Otherwise it fetches in the
 * given scope, appends the new orders to rows, and sets done when a page comes back short.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Order
import com.nortafen.app.data.Profile
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 订单列表末尾的一行：已到底时显示提示文字，否则显示加载更多的按钮。
 */
internal class OrdersScreenItemContent(
    private val scope: CoroutineScope,
    private val done: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val profile: MutableState<Profile?>,
    private val rows: MutableState<List<Order>>,
    private val error: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.fillMaxWidth().padding(14.dp), Alignment.Center) {
            // Once done is set, the row shows only the end-of-list note and the button can no
            // longer be tapped; loadMore still checks done itself.
            if (done.value) Text("已经到底了", color = Brand.ink3, fontSize = 12.sp)
            else TextButton({ loadMore(scope, loadingMore, done, loading, status, profile, rows, error) }) {
                LoadMoreLabel(loadingMore)
            }
        }
    }
}

/** 订单列表下一页：按已有行数作 offset 追加一页，不足一页即到底。 */
internal fun loadMore(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    done: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    profile: MutableState<Profile?>,
    rows: MutableState<List<Order>>,
    error: MutableState<String?>,
) {
    // A second tap during a fetch, a list already at its end, or a full load in progress all
    // return without a request, so the same offset is never fetched twice at once.
    if (loadingMore.value || done.value || loading.value) return
    // The flag is set before launch, so a tap that arrives before the coroutine runs is already
    // rejected.
    loadingMore.value = true
    scope.launch {
        // Any exception stores its message, or the fallback text, in error. finally clears
        // loadingMore after success or failure, so the button works again.
        try {
            // The offset is the current row count with a page size of 10: with 20 rows it asks for
            // 10 orders starting at 20. A null profile sends a null id, and the second part of the
            // result is ignored.
            val (more, _) = NortafenApi.fetchOrders(status.value, profile.value?.id, 10, rows.value.size)
            // A short page, say 7, marks the end. A full page of 10 leaves it open, so the next
            // call may return nothing and only then set done.
            rows.value = rows.value + more; done.value = more.size < 10
        } catch (e: Exception) { error.value = e.message ?: "加载失败" }
        finally { loadingMore.value = false }
    }
}
