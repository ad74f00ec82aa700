/*
 * Calls DistributorApi.apply with the trimmed real-name, phone and Alipay fields, toasts success,
 * then reloads distributor data into the shared state holders. On failure it toasts the error and
 * opens the real-name page when the message contains 实名.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.DistributorApi
import com.nortafen.app.platform.SystemUi
import java.util.concurrent.CancellationException

/** 一键开通分销：失败提示含“实名”时转实名页。 */
internal suspend fun applyForDistributor(
    onOpenRealname: () -> Unit,
    realName: MutableState<String>,
    phone: MutableState<String>,
    alipay: MutableState<String>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    overview: MutableState<DistributorApi.Overview?>,
    flows: MutableState<List<DistributorApi.Flow>>,
    invited: MutableState<Int>,
    wdList: MutableState<List<DistributorApi.WithdrawItem>>,
    applying: MutableState<Boolean>
) {
    try {
        val rn = realName.value.trim()
        val ph = phone.value.trim()
        val ac = alipay.value.trim()
        DistributorApi.apply(rn, ph, ac)
        SystemUi.toast("开通成功，专属链接已生成")
        loadDistributor(
            loading,
            err,
            overview,
            flows,
            invited,
            wdList
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a failure toast.
        throw e
    } catch (e: Exception) {
        val raw = e.message ?: "开通失败，请稍后重试"
        SystemUi.toast(raw)
        if (raw.contains("实名")) {
            onOpenRealname()
        }
    } finally {
        // This runs on success, failure and cancellation, so applying never stays true after the
        // call ends.
        applying.value = false
    }
}
