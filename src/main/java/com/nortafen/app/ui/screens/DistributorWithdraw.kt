/*
 * Submits a withdrawal of amount v and toasts the message the API returns. It then hides the
 * withdraw state, clears the amount input and reloads distributor data. Failures only toast, and
 * submitting is reset in every outcome.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.DistributorApi
import com.nortafen.app.platform.SystemUi
import java.util.concurrent.CancellationException

/** 提交提现并刷新概览。 */
internal suspend fun withdrawAndReload(
    v: Double,
    showWithdraw: MutableState<Boolean>,
    wdAmount: MutableState<String>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    overview: MutableState<DistributorApi.Overview?>,
    flows: MutableState<List<DistributorApi.Flow>>,
    invited: MutableState<Int>,
    wdList: MutableState<List<DistributorApi.WithdrawItem>>,
    submitting: MutableState<Boolean>
) {
    try {
        val msg = DistributorApi.withdraw(v)
        SystemUi.toast(msg)
        showWithdraw.value = false
        wdAmount.value = ""
        loadDistributor(
            loading,
            err,
            overview,
            flows,
            invited,
            wdList
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Because showWithdraw and wdAmount are set only after withdraw succeeds, a failure keeps
        // the dialog and the entered amount for a retry.
        SystemUi.toast(e.message ?: "提交失败")
    } finally {
        submitting.value = false
    }
}
