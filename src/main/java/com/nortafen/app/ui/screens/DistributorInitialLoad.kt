/*
 * Forwards the distributor state holders unchanged to loadDistributor, which fills them. It adds
 * no error handling, so any exception reaches the caller.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.DistributorApi

/** 加载入口：转发到 loadDistributor。 */
internal suspend fun initialLoad(
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    overview: MutableState<DistributorApi.Overview?>,
    flows: MutableState<List<DistributorApi.Flow>>,
    invited: MutableState<Int>,
    wdList: MutableState<List<DistributorApi.WithdrawItem>>,
) {
    loadDistributor(loading, err, overview, flows, invited, wdList)
}
