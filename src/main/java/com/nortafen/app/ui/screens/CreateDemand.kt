/*
 * Creates a demand for project pid via ProjectWsApi and writes the outcome into the caller's
 * Compose state. Success prepends the demand, closes the new-demand form, toasts and bumps
 * demandsVersion; failure stores and toasts the message.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.ProjectWsApi
import com.nortafen.app.data.WsDemand
import com.nortafen.app.platform.SystemUi
import java.util.concurrent.CancellationException

/** 创建需求，成功后插入列表顶部并刷新需求列表。 */
private suspend fun createDemand(
    pid: Long, name: String, detail: String,
    demands: MutableState<List<WsDemand>?>,
    showNewDemand: MutableState<Boolean>,
    demandsVersion: MutableState<Int>,
    createDemandErr: MutableState<String?>,
    creatingDemand: MutableState<Boolean>,
) {
    try {
        val d = ProjectWsApi.createProjectDemand(pid, name, detail)
        // A null list counts as empty, so the first demand yields a one-element list.
        demands.value = listOf(d) + (demands.value ?: emptyList())
        showNewDemand.value = false
        SystemUi.toast("需求已创建")
        // 触发需求列表刷新
        demandsVersion.value += 1
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        val msg = e.message ?: "创建失败"
        createDemandErr.value = msg; SystemUi.toast(msg)
    } finally { creatingDemand.value = false }
}
