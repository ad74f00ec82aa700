/*
 * Deletes one applicant through TrademarkApplicants.delete and reports the outcome only through
 * the passed Compose states. On success it clears the pending item, sets a banner and increments
 * retry so observers reload; on failure it fills deleteError.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.TmApplicant
import com.nortafen.app.data.TrademarkApplicants
import java.util.concurrent.CancellationException

/** 删除申请人档案：成功后关闭确认、提示并触发重新加载，失败时写入错误信息。 */
suspend fun deleteTmApplicant(
    item: TmApplicant,
    pendingDelete: MutableState<TmApplicant?>,
    banner: MutableState<String?>,
    retry: MutableState<Int>,
    deleteError: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        val removed = TrademarkApplicants.delete(item.id)
        if (removed) {
            pendingDelete.value = null
            banner.value = "已删除「${item.company}」"
            retry.value = retry.value + 1
        } else {
            deleteError.value = "没有删到这条档案（可能没有删除权限），请刷新后重试或联系客服 0000-00000000"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as a delete error.
        throw e
    } catch (e: Exception) {
        deleteError.value = e.message ?: "删除失败，请稍后重试"
    } finally {
        // This runs on every exit, including cancellation, so the deleting flag is cleared.
        deleting.value = false
    }
}
