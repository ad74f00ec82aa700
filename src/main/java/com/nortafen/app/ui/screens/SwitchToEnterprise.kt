/*
 * Switches the server's active enterprise, then reloads the enterprise list and workspace into
 * Compose state. Failures go to switchErr, and switchingId is cleared however the call ends.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Workspace
import com.nortafen.app.data.WorkspaceCache
import com.nortafen.app.platform.SystemUi
import java.util.concurrent.CancellationException

/** 切到该企业，再拉新 enterprises + 新 ws 刷新 UI */
internal suspend fun switchToEnterprise(
    ent: NortafenApi.Enterprise,
    enterprises: MutableState<List<NortafenApi.Enterprise>>,
    ws: MutableState<Workspace?>,
    switchErr: MutableState<String>,
    switchingId: MutableState<Long?>,
) {
    try {
        NortafenApi.switchEnterprise(ent.profileId)
        // 重新拉 enterprises，并强制刷新 ws
        enterprises.value = NortafenApi.fetchEnterprises()
        ws.value = WorkspaceCache.get(true)
        SystemUi.toast("已切换到 ${ent.name}")
    } catch (e: CancellationException) {
        // Rethrow so the coroutine can be cancelled; the broad catch below would otherwise swallow
        // it.
        throw e
    } catch (e: Exception) {
        switchErr.value = e.message ?: "切换失败"
    } finally {
        // Runs after success, failure or cancellation, so the in-progress marker never stays set.
        switchingId.value = null
    }
}
