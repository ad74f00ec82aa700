/*
 * Draws the footer item of the market list. Once the done flag is set, it shows a small centred
 * end-of-list text. Until then it shows a text button that calls loadMore with the coroutine scope
 * and every state holder. The holders are shared with the rest of the screen, so any change
 * loadMore makes to them is what the list and this footer read next.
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
import com.nortafen.app.data.Product
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope

/** Footer of the market list: end marker or "load more" button. */
class MarketLoadMoreFooter(
    private val scope: CoroutineScope,
    private val doneDelegate: MutableState<Boolean>,
    private val loadingMoreDelegate: MutableState<Boolean>,
    private val loadingDelegate: MutableState<Boolean>,
    private val subIdDelegate: MutableState<Long?>,
    private val topIdDelegate: MutableState<Long?>,
    private val keywordDelegate: MutableState<String>,
    private val tagDelegate: MutableState<String>,
    private val sortDelegate: MutableState<String>,
    private val rowsDelegate: MutableState<List<Product>>,
    private val errorDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Reading doneDelegate.value during composition subscribes the footer to it, so it
            // swaps between marker and button whenever the flag changes.
            if (doneDelegate.value) {
                Text(
                    "已经到底了",
                    color = Brand.ink3,
                    fontSize = 12.sp,
                )
            } else {
                // The button is not disabled while a load runs; only its label reflects
                // loadingMoreDelegate, so each tap calls loadMore again.
                TextButton(
                    onClick = {
                        loadMore(
                            scope = scope,
                            loadingMoreDelegate = loadingMoreDelegate,
                            doneDelegate = doneDelegate,
                            loadingDelegate = loadingDelegate,
                            subIdDelegate = subIdDelegate,
                            topIdDelegate = topIdDelegate,
                            keywordDelegate = keywordDelegate,
                            tagDelegate = tagDelegate,
                            sortDelegate = sortDelegate,
                            rowsDelegate = rowsDelegate,
                            errorDelegate = errorDelegate,
                        )
                    },
                ) {
                    // A new label object is built on each recomposition and invoked with the
                    // button's RowScope as receiver.
                    MarketLoadingLabel(loadingMoreDelegate)(this)
                }
            }
        }
    }
}
