/*
 * Fills caller-owned MutableState holders directly, so the screen recomposes as each value
 * arrives. The calls run one after another in the caller's coroutine. If a later call fails,
 * holders already written keep their new values.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.DistributorApi
import java.util.concurrent.CancellationException

/**
 * 分销页数据（首次进入、开通后、提现后共用）：先取概况；已开通再取流水、邀请人数与提现记录。
 * 失败把原因写进 [err]，[loading] 总会清掉。
 */
internal suspend fun loadDistributor(
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    overview: MutableState<DistributorApi.Overview?>,
    flows: MutableState<List<DistributorApi.Flow>>,
    invited: MutableState<Int>,
    wdList: MutableState<List<DistributorApi.WithdrawItem>>,
) {
    loading.value = true
    // Cleared first so that a retry does not keep showing the previous message.
    err.value = null
    try {
        val me = DistributorApi.me()
        overview.value = me
        // The flows summary carries balances only, so me() stays the overview.
        if (me.hasDistributor) {
            // Only the second element of the pair is kept.
            flows.value = DistributorApi.flows().second
            invited.value = DistributorApi.invitedCount()
            wdList.value = DistributorApi.withdraws()
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine stops instead of being caught below and reported
        // as a load error.
        throw e
    } catch (e: Exception) {
        err.value = e.message ?: "加载失败，请稍后重试"
    } finally {
        loading.value = false
    }
}
