/*
 * Turns a member click into a handleMemberClick call, capturing the scope, project id and the
 * selected and busy states once, so it can be passed as a plain (WsMember) -> Unit.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.WsMember
import kotlinx.coroutines.CoroutineScope

/** 把成员连同作用域、项目 id 和两个状态交给 [handleMemberClick] 的回调。 */
internal class MemberClickLambda(
    private val scope: CoroutineScope,
    private val projectId: Long,
    private val selectedState: MutableState<WsMember?>,
    private val busyState: MutableState<Boolean>,
) : (WsMember) -> Unit {
    /**
     * Only the member changes between calls.
     */
    override fun invoke(member: WsMember) =
        handleMemberClick(scope, projectId, selectedState, busyState, member)
}
