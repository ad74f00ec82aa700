/*
 * Saves a new or existing applicant by merging the edited company name and credit code into the
 * current form. It then passes the form and the three picked files to TrademarkApplicants.save.
 * The success message given to onSaved depends on whether existing was null, and errors go to
 * errorState.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.TmApplicant
import com.nortafen.app.data.TmApplicantForm
import com.nortafen.app.data.TrademarkApplicants
import com.nortafen.app.platform.PickedFile
import java.util.concurrent.CancellationException

/** 保存申请人档案：成功后回调提示文案，失败时写入错误信息，结束时复位保存状态与进度文案。 */
suspend fun saveTmApplicant(
    existing: TmApplicant?,
    company: String,
    code: String,
    onSaved: (String) -> Unit,
    formState: MutableState<TmApplicantForm>,
    licenseState: MutableState<PickedFile?>,
    authState: MutableState<PickedFile?>,
    poaState: MutableState<PickedFile?>,
    stageState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // 把公司名与代码写回 form 再保存。
        val normalized = formState.value.copy(company = company, creditCode = code)
        val licenseFile = licenseState.value
        val authFile = authState.value
        val poaFile = poaState.value

        // The lambda copies each stage text that the save reports into stageState.
        val saved = TrademarkApplicants.save(existing, normalized, licenseFile, authFile, poaFile) { s -> stageState.value = s }
        onSaved(if (existing == null) "已新增「${saved.company}」" else "已保存「${saved.company}」")
    } catch (e: CancellationException) {
        // Cancellation propagates instead of becoming an error message.
        throw e
    } catch (e: Exception) {
        errorState.value = e.message ?: "保存失败，请稍后重试"
    } finally {
        // Both resets run on every exit, so a failed or cancelled save leaves no stale progress
        // text.
        savingState.value = false; stageState.value = ""
    }
}
