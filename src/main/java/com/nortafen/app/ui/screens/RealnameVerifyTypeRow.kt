/*
 * Shows one selectable chip for each applicant type, 企业 and 个人, followed by a hint text. Tapping a
 * chip sets applicantType and typeTouched and clears error and recogErr. The hint depends only on
 * the isCompany parameter, not on applicantType directly.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand

/** 类型选择（企业/个人）+ 说明 */
@Composable
private fun RealnameVerifyTypeRow(
    isCompany: Boolean, applicantType: MutableState<String>, typeTouched: MutableState<Boolean>,
    error: MutableState<String>, recogErr: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("企业", "个人").forEach { t ->
            val sel = applicantType.value == t
            // Clearing both error texts on a switch keeps messages from the previous type off the
            // screen.
            TypeChip(t, sel) { applicantType.value = t; typeTouched.value = true; error.value = ""; recogErr.value = "" }
        }
    }
    Spacer(Modifier.height(8.dp))
    // The company hint mentions licence auto-fill, and the personal hint states that no licence
    // check is done.
    Text(
        if (isCompany) "上传营业执照后，企业名称、统一社会信用代码、注册地址会自动填好，你只需要核对。"
        else "个人实名只需本人姓名、手机号与一张身份证明照片，不做营业执照核验。",
        color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 17.sp
    )
}
