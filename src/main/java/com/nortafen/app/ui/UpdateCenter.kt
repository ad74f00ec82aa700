/*
 * Drives in-app updates through one process-wide object whose Compose-observable state moves from
 * check to available, then downloading, then ready or failed. `check()` asks `AppUpdater` for new
 * version info. `download(info)` then streams progress into state and, on success, launches the
 * installer. The `busy` flag is set before each coroutine starts and cleared in `finally`, so a
 * second check or download is ignored while one runs. `install()` skips that guard and re-launches
 * the installer at once.
 */
package com.nortafen.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.nortafen.app.data.UpdateThrottle
import com.nortafen.app.platform.AppInfo
import com.nortafen.app.platform.AppUpdater
import com.nortafen.app.platform.UpdateInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** App 内更新：进程级唯一单例，持有更新状态并串行执行检查/下载。 */
object UpdateCenter {
    /**
     * Because the value is backed by `mutableStateOf`, composables that read it recompose on every
     * change, including each progress update.
     */
    var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set
    private var busy = false
    /**
     * With a SupervisorJob, one failed launch does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 关闭当前更新提示（进行中时不处理），回到空闲状态 */
    fun dismiss() {
        // Checking and Downloading are left alone, and they only appear while busy is set anyway.
        if (busy) return
        if (state is UpdateState.Available || state is UpdateState.Ready ||
            state is UpdateState.Failed || state is UpdateState.UpToDate
        ) {
            state = UpdateState.Idle
        }
    }

    /** 空闲时重置为初始状态 */
    fun reset() {
        if (busy) return
        state = UpdateState.Idle
    }

    /**
     * 串行检查更新。自动路径受节流限制，发起前即记录检查时间；手动路径总是执行。
     */
    fun check(manual: Boolean = false) {
        if (busy) return
        // When in-app update is unsupported, a manual check reports UpToDate, an automatic one
        // does nothing, and the throttle is not touched.
        if (!AppInfo.supportsInAppUpdate) {
            if (manual) state = UpdateState.UpToDate
            return
        }
        if (!manual && !UpdateThrottle.isDue()) return
        // The check time is recorded before the request starts, so an automatic check that fails
        // still uses up its throttle window.
        UpdateThrottle.markChecked()
        busy = true
        // An automatic check keeps the current state while it runs, so no progress is shown.
        if (manual) state = UpdateState.Checking
        scope.launch {
            try {
                val info = AppUpdater.check()
                state = if (info != null) {
                    UpdateState.Available(info)
                } else if (manual) {
                    UpdateState.UpToDate
                } else {
                    UpdateState.Idle
                }
            } catch (e: Exception) {
                // 自动检查失败时静默回到空闲
                state = if (manual) {
                    UpdateState.Failed(null, updateErrorMessage(e, "检查更新失败，请稍后重试"))
                } else {
                    UpdateState.Idle
                }
            } finally {
                busy = false
            }
        }
    }

    fun download(info: UpdateInfo) {
        if (busy) return
        busy = true
        // Progress starts at 0, and the callback replaces the state with each new percentage.
        state = UpdateState.Downloading(info, 0)
        scope.launch {
            try {
                val ok = AppUpdater.download(info) { pct ->
                    state = UpdateState.Downloading(info, pct)
                }
                state = if (ok) {
                    // Ready means the installer was launched after a successful download, not that
                    // the install finished.
                    if (AppUpdater.install()) UpdateState.Ready(info)
                    else UpdateState.Failed(info, "无法唤起安装程序，请到「我的 → 检查更新」重试")
                } else {
                    UpdateState.Failed(info, "下载失败，请重试")
                }
            } catch (e: Exception) {
                state = UpdateState.Failed(info, updateErrorMessage(e, "下载失败，请重试"))
            } finally {
                busy = false
            }
        }
    }

    /** 已下载完成后再次点击——重唤起安装（无需重新下载） */
    fun install(info: UpdateInfo) {
        // This runs synchronously on the caller's thread.
        state = if (AppUpdater.install()) {
            UpdateState.Ready(info)
        } else {
            UpdateState.Failed(info, "无法唤起安装程序，请检查「安装未知应用」权限")
        }
    }

}
