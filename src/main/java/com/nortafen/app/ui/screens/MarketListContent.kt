/*
 * Bundles the market screen's state holders, click callback and coroutine scope into one value
 * usable wherever a (LazyListScope) -> Unit is expected. Each call forwards them, plus the
 * received scope, to buildMarketList.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.Product
import kotlinx.coroutines.CoroutineScope

/** Lazy list content of the market screen, built from the screen's state. */
class MarketListContent(
    val rowsDelegate: MutableState<List<Product>>,
    val onOpenService: (Long) -> Unit,
    val scope: CoroutineScope,
    val doneDelegate: MutableState<Boolean>,
    val loadingMoreDelegate: MutableState<Boolean>,
    val loadingDelegate: MutableState<Boolean>,
    val subIdDelegate: MutableState<Long?>,
    val topIdDelegate: MutableState<Long?>,
    val keywordDelegate: MutableState<String>,
    val tagDelegate: MutableState<String>,
    val sortDelegate: MutableState<String>,
    val errorDelegate: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments are positional, and several share a type (three Boolean holders, two Long?
        // holders, four String holders). A swap among them would still compile, so the order must
        // be kept in step with buildMarketList's parameter list.
        buildMarketList(
            rowsDelegate,
            onOpenService,
            scope,
            doneDelegate,
            loadingMoreDelegate,
            loadingDelegate,
            subIdDelegate,
            topIdDelegate,
            keywordDelegate,
            tagDelegate,
            sortDelegate,
            errorDelegate,
            listScope,
        )
    }
}
