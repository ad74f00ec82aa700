/*
 * Renders the editable inputs of the patent fee screen and reads and writes only the MutableState
 * holders passed in, so the caller owns all of the state. The lookup button runs PatentApi.lookup
 * in the given scope and copies a successful result into the name, owner, type and date states.
 * While that runs, lookupBusy blocks a second lookup and swaps the button label for a spinner. A
 * type change or a successful lookup clears pickedYear, and the date rows only record a PickTarget
 * in picking.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.PatentApi
import com.nortafen.app.data.PatentFee
import com.nortafen.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/** Input form of the patent fee screen: patent data, dates, reduction and open-license options. */
@Composable
internal fun PatentFeeInputForm(
    patentNo: MutableState<String>,
    submitMsg: MutableState<String>,
    scope: CoroutineScope,
    lookupBusy: MutableState<Boolean>,
    submitOk: MutableState<Boolean>,
    patentName: MutableState<String>,
    ownerName: MutableState<String>,
    type: MutableState<PatentFee.Type>,
    pickedYear: MutableState<Int?>,
    applyDate: MutableState<LocalDate?>,
    grantDate: MutableState<LocalDate?>,
    picking: MutableState<PickTarget?>,
    reduction: MutableState<PatentFee.Reduction>,
    filingNo: MutableState<String>,
    openLicense: MutableState<Boolean>,
) {
    // Editing the number clears submitMsg, so a message from an earlier lookup never stays beside
    // a different number.
    OutlinedTextField(
        value = (patentNo.value),
        onValueChange = {
            (patentNo.value) = it
            (submitMsg.value) = ""
        },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 14.sp),
        label = { Text("申请号 / 专利号") },
        placeholder = { Text("8-12 位申请号 / 专利号") },
        singleLine = true,
    )
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The handler checks busy and blank again even though enabled already does, and it sets
        // lookupBusy before launching, so a second tap during a request returns early.
        TextButton(
            onClick = {
                if ((lookupBusy.value) || (patentNo.value).isBlank()) return@TextButton
                (lookupBusy.value) = true
                (submitMsg.value) = ""
                // Looks the number up and fills in the other fields from the result
                scope.launch {
                    // patentNo is read inside the coroutine, so the number sent is whatever the
                    // state holds when the body starts, not a copy taken at click time.
                    val q = PatentApi.lookup((patentNo.value))
                            // Any type label other than an invention (发明) maps to UTILITY,
                            // including a missing one.
                            // A hit overwrites name and owner even if they were typed by hand; a
                            // null field becomes an empty string.
                            if (q.ok) {
                                (submitOk.value) = true
                                (submitMsg.value) = "已带出专利信息（可继续手改）"
                                (patentName.value) = q.name ?: ""
                                (ownerName.value) = q.owner ?: ""
                                (type.value) = if (q.typeLabel?.contains("发明") == true) PatentFee.Type.INVENTION else PatentFee.Type.UTILITY
                                (pickedYear.value) = null
                                // LocalDate.parse accepts ISO text such as "2021-03-15".
                                // Unparseable text is swallowed by runCatching, and a null date is
                                // skipped, so in both cases the previous date is kept rather than
                                // cleared.
                                q.applyDate?.let { d -> runCatching { (applyDate.value) = LocalDate.parse(d) } }
                                q.grantDate?.let { d -> runCatching { (grantDate.value) = LocalDate.parse(d) } }
                            } else {
                                (submitOk.value) = false
                                (submitMsg.value) = q.error ?: "专利局未备案该申请号（请确认号码，或手动填写）"
                            }
                    (lookupBusy.value) = false
                }
            },
            enabled = (patentNo.value).isNotBlank() && !(lookupBusy.value),
        ) {
            // The button is also disabled while lookupBusy is true, so the spinner shows on a
            // button that cannot be tapped.
            if (lookupBusy.value) {
                CircularProgressIndicator(
                    Modifier.height(13.dp).width(13.dp),
                    strokeWidth = 2.dp,
                    color = Brand.ink,
                )
            } else {
                Text("自动匹配", color = Brand.ink, fontSize = 12.5.sp)
            }
        }
        Text(
            "填号自动带出类型 / 日期 / 权属",
            color = Brand.ink3,
            fontSize = 10.5.sp,
        )
    }
    OutlinedTextField(
        value = (patentName.value),
        onValueChange = { (patentName.value) = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 14.sp),
        label = { Text("专利名称") },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = (ownerName.value),
        onValueChange = { (ownerName.value) = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 14.sp),
        label = { Text("专利权人（与证书一致）") },
        singleLine = true,
    )
    Spacer(Modifier.height(14.dp))
    Text("专利类型", color = Brand.ink3, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    // Choosing a type resets pickedYear to null, as a successful lookup does, so a year picked
    // under one type does not carry over to the other.
    TypeSegmented(value = (type.value), onChange = { (type.value) = it; (pickedYear.value) = null })
    Spacer(Modifier.height(14.dp))
    Text("申请日", color = Brand.ink3, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    // onPick only stores PickTarget.APPLY in picking and never writes applyDate itself. There is
    // no onClear here, unlike the grant date row, so once an application date is set it can be
    // replaced but not emptied.
    DateRow(
        tag = "年费按自申请日起算的年度计",
        date = (applyDate.value),
        placeholder = "点击选择申请日",
        onPick = { (picking.value) = PickTarget.APPLY },
    )
    Spacer(Modifier.height(12.dp))
    Text("授权日（选填）", color = Brand.ink3, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    // The grant date can be cleared back to null, and per the placeholder an empty grant date
    // means the fee is estimated as reducible and marked as such.
    DateRow(
        tag = "仅用于判断费减年限（授权当年起 10 年）",
        date = (grantDate.value),
        placeholder = "未填写 → 按可减缴试算并标注",
        onPick = { (picking.value) = PickTarget.GRANT },
        onClear = { (grantDate.value) = null },
    )
    Spacer(Modifier.height(16.dp))
    Text("费减备案情况", color = Brand.ink3, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    ReductionSegmented(
        value = (reduction.value),
        onChange = { (reduction.value) = it },
    )
    // Hiding the filing number field for NONE does not clear filingNo, so switching back to a
    // reduction shows the earlier entry again.
    if ((reduction.value) != PatentFee.Reduction.NONE) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = (filingNo.value),
            onValueChange = { (filingNo.value) = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 14.sp),
            label = { Text("费减备案编号") },
            placeholder = { Text("（选填）备案编号") },
            singleLine = true,
        )
    }
    Spacer(Modifier.height(10.dp))
    // This only toggles openLicense. Choosing the lower rate when it is combined with a fee
    // reduction is described in the subtitle text and is not computed in this form.
    SwitchRow(
        name = "开放许可实施期间",
        sub = "年费再减 15%；与费减同时符合时取缴费比例更低的一项",
        checked = (openLicense.value),
        onChange = { (openLicense.value) = it },
    )
}
