/*
 * Runs Realname.submit on the form fields and picked file, writing the outcome into the caller's
 * state holders: result, rejected or error. The finally block clears submitting and stageText on
 * every exit, including cancellation.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Realname
import com.nortafen.app.platform.PickedFile

import java.util.concurrent.CancellationException

private suspend fun submitRealname(
    nm: String, code: String, ph: String, addr: String, picked: PickedFile,
    applicantType: MutableState<String>, agree: MutableState<Boolean>,
    stageText: MutableState<String>, result: MutableState<Realname.Result?>,
    rejected: MutableState<Realname.LicenseRejected?>, error: MutableState<String>, submitting: MutableState<Boolean>,
) {
    // Cancellation is rethrown before the generic Exception branch so a cancelled coroutine stops
    // instead of showing an error.
    try {
        val r = Realname.submit(
            Realname.Form(nm, code, applicantType.value, ph, addr, agree.value), picked, { stageText.value = it }
        )
        result.value = r
    } catch (e: CancellationException) { throw e }
    catch (e: Realname.LicenseRejected) { rejected.value = e }
    catch (e: Exception) {
        val msg = e.message ?: "请稍后重试"
        // A message containing 403, for example, gets the permission hint appended.
        val perm = Regex("permission|无权限|403").containsMatchIn(msg)
        error.value = "提交失败：$msg" + if (perm) "（当前角色可能没有调用实名认证流程的权限，请联系客服 000-00000000）" else ""
    } finally { submitting.value = false; stageText.value = "" }
}
