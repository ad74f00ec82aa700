package com.nortafen.app.ui

import com.nortafen.app.platform.UpdateInfo

/**
 * 应用内更新的状态（[UpdateCenter] 写、[UpdateHost] 按状态弹窗）。
 *
 * [Downloading.percent] 为 0..100；[Failed.info] 为 null 表示检查阶段就失败了（无可重试的包）。
 */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    object UpToDate : UpdateState()
    data class Available(val info: UpdateInfo) : UpdateState()
    data class Downloading(val info: UpdateInfo, val percent: Int) : UpdateState()
    data class Ready(val info: UpdateInfo) : UpdateState()
    data class Failed(val info: UpdateInfo?, val message: String) : UpdateState()
}
