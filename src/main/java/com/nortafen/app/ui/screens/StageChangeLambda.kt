/*
 * Turns a stage change into a handleStageChange call, capturing the scope, project id and the
 * selected and busy states once, so it can be passed as a plain (WsStage) -> Unit.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.WsStage
import kotlinx.coroutines.CoroutineScope

/** 把阶段连同作用域、项目 id 和两个状态交给 [handleStageChange] 的回调。 */
internal class StageChangeLambda(
    private val scope: CoroutineScope,
    private val projectId: Long,
    private val selectedState: MutableState<WsStage?>,
    private val busyState: MutableState<Boolean>,
) : (WsStage) -> Unit {
    /**
     * Only the stage changes between calls.
     */
    override fun invoke(stage: WsStage) =
        handleStageChange(scope, projectId, selectedState, busyState, stage)
}
