/*
 * Renders the console's service section: a service-group card, a small gap, then a planner card,
 * both fed from the current company extras held in extrasDelegate. Both cards report a QR request
 * by writing a title/url pair into qrDialogDelegate, the state shared with the QR dialog. Phone,
 * clipboard and advisor navigation actions are passed in as lambdas. The class is constructed with
 * its dependencies and then called like a function inside composition.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.Account
import com.nortafen.app.data.CompanyExtras
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.openUrl
import kotlin.Pair

internal class ConsoleServiceContent(
    private val account: Account?,
    private val onOpenAdvisorDetail: (Long) -> Unit,
    private val onOpenAdvisors: () -> Unit,
    private val extrasDelegate: MutableState<CompanyExtras?>,
    private val qrDialogDelegate: MutableState<Pair<String, String>>,
) {
    @Composable
    operator fun invoke() {
        // Reading extrasDelegate.value during composition subscribes this call to it, so both
        // cards recompose when extras load or change; while extras is null the group is null and
        // the note is empty.
        val extras = extrasDelegate.value
        val serviceGroup = extras?.serviceGroup
        val serviceGroupNote = extrasDelegate.value?.groupNote.orEmpty()
        ServiceGroupCard(
            group = serviceGroup,
            groupNote = serviceGroupNote,
            isLoggedIn = account != null,
            onShowQr = { title, url ->
                // Setting the pair opens the QR dialog.
                qrDialogDelegate.value = title to url
            },
            onCallPhone = {
                openUrl("tel:075500000000")
            },
        )
        Spacer(Modifier.height(8.dp))
        // The planner card gets the same QR handler as the service-group card, so a QR from either
        // card goes to the one shared dialog state.
        PlannerCard(
            planner = extrasDelegate.value?.planner,
            onCall = { phone: String -> openUrl("tel:$phone") },
            onCopyWechat = { wechatId: String -> SystemUi.copyToClipboard(wechatId, "微信号") },
            onShowQr = { title, url ->
                qrDialogDelegate.value = title to url
            },
            onOpenDetail = { advisorId: Long -> onOpenAdvisorDetail(advisorId) },
            onOpenAdvisors = onOpenAdvisors,
        )
    }
}
