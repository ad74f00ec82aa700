/*
 * Suspends on IpSync.sync for the company value read at call time, then updates the caller's
 * states.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.IpSync

// 同步当前公司：写入提示语、结束同步状态，成功后 bump retry 以触发重新加载。
internal suspend fun ipOverviewSync(company: androidx.compose.runtime.MutableState<String>, syncMsg: androidx.compose.runtime.MutableState<String>, syncing: androidx.compose.runtime.MutableState<Boolean>, retry: androidx.compose.runtime.MutableState<Int>) {
    val r = IpSync.sync(company.value)
    syncMsg.value = r.message
    // This is cleared on every outcome, so the syncing flag drops even when the sync fails.
    syncing.value = false
    if (r.ok) retry.value += 1
}
