/*
 * Reads the real-name profile once, merges it into the form state and reports the outcome through
 * prefillMsg. prefillBusy is only ever cleared here, in finally, whatever the outcome.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.TmApplicantForm
import com.nortafen.app.data.TrademarkApplicants

import java.util.concurrent.CancellationException

// Fills blank company, credit code and phone fields from the real-name profile; fields already entered are kept.
internal suspend fun prefillFormFromRealname(
    prefillMsg: MutableState<String?>,
    formDelegate: MutableState<TmApplicantForm>,
    prefillBusy: MutableState<Boolean>
) {
    try {
        val p = TrademarkApplicants.prefillFromRealname()
        // A null profile counts as not found rather than as an error and leaves the form
        // unchanged.
        if (p == null) {
            prefillMsg.value = "没有读到实名档案（可能还没做实名认证），请手动填写。"
        } else {
            val f = formDelegate.value
            // A field is replaced only when it is blank. For example, a company of only spaces
            // takes p.company, while a company the user typed is kept.
            formDelegate.value =
                f.copy(
                    company =
                        (
                            if (formDelegate.value.company.isBlank())
                                p.company
                            else
                                formDelegate.value.company
                        ),
                    creditCode =
                        (
                            if (formDelegate.value.creditCode.isBlank())
                                p.creditCode
                            else
                                formDelegate.value.creditCode
                        ),
                    receiverPhone =
                        (
                            if (formDelegate.value.receiverPhone.isBlank())
                                p.receiverPhone
                            else
                                formDelegate.value.receiverPhone
                        )
                )
            prefillMsg.value = "已从实名档案带入名称、信用代码与电话（可修改）。"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends normally instead of being shown as an
        // error message.
        throw e
    } catch (e: Exception) {
        // When the exception has no message, a fixed fallback text is shown.
        prefillMsg.value = e.message ?: "读取实名档案失败"
    } finally {
        prefillBusy.value = false
    }
}
