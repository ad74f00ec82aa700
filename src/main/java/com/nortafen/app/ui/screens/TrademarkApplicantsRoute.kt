package com.nortafen.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Session
import com.nortafen.app.data.TmApplicant
import com.nortafen.app.data.TmApplicantForm
import com.nortafen.app.data.TrademarkApplicants
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.rememberFilePicker
import com.nortafen.app.ui.components.CyCard
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.EmptyBox
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.launch

/**
 * 商标申请人档案：列表（删除前确认）、新增 / 编辑（营业执照、授权书、委托书文件），可从实名档案带入。
 */
@Composable
fun TrademarkApplicantsRoute(onBack: () -> Unit, onLogin: () -> Unit) {
    if (!Session.isLoggedIn()) {
        NeedLoginScreen("申请人管理", "登录后可管理商标申请人档案（营业执照、委托书等）。", onLogin, onBack)
        return
    }
    val scope = rememberCoroutineScope()
    val ui = remember { mutableStateOf<TmUiState>(TmUiState.Loading) }
    val retry = remember { mutableStateOf(0) }
    val banner = remember { mutableStateOf<String?>(null) }
    val pendingDelete = remember { mutableStateOf<TmApplicant?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    // 编辑表单：formOpen 时整页换成表单，editing 为 null 即新增
    val formOpen = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<TmApplicant?>(null) }
    val form = remember { mutableStateOf(TmApplicantForm()) }
    val license = remember { mutableStateOf<PickedFile?>(null) }
    val auth = remember { mutableStateOf<PickedFile?>(null) }
    val poa = remember { mutableStateOf<PickedFile?>(null) }
    val stage = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val prefillMsg = remember { mutableStateOf<String?>(null) }
    val prefillBusy = remember { mutableStateOf(false) }

    LaunchedEffect(retry.value) {
        ui.value = TmUiState.Loading
        ui.value = try { TmUiState.Ok(TrademarkApplicants.list()) } catch (e: Exception) { TmUiState.Failed(e.message ?: "网络异常") }
    }

    fun openForm(a: TmApplicant?) {
        editing.value = a; form.value = a?.let { TmApplicantForm.of(it) } ?: TmApplicantForm()
        license.value = null; auth.value = null; poa.value = null
        saveError.value = null; prefillMsg.value = null; formOpen.value = true
    }

    if (formOpen.value) {
        BackHandler(enabled = !saving.value) { formOpen.value = false }
        ApplicantForm(
            editing.value, form, license, auth, poa, stage, saveError, saving, prefillMsg, prefillBusy,
            onClose = { formOpen.value = false },
            onSave = {
                saveError.value = null; saving.value = true
                scope.launch {
                    saveTmApplicant(editing.value, form.value.company, form.value.creditCode, { msg ->
                        banner.value = msg; formOpen.value = false; retry.value++
                    }, form, license, auth, poa, stage, saveError, saving)
                }
            },
            onPrefill = {
                prefillBusy.value = true; prefillMsg.value = null
                scope.launch { prefillFormFromRealname(prefillMsg, form, prefillBusy) }
            },
        )
        return
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("申请人管理", onBack) {
            Text("＋ 新增", Modifier.clickable { openForm(null) }.padding(horizontal = 12.dp, vertical = 8.dp),
                color = Brand.blue, fontSize = 13.sp)
        }
        banner.value?.let { Text(it, Modifier.padding(horizontal = Space.lg, vertical = 4.dp), color = Brand.green, fontSize = 12.5.sp) }
        Box(Modifier.fillMaxSize()) {
            when (val s = ui.value) {
                TmUiState.Loading -> LoadingBox()
                is TmUiState.Failed -> ErrorBox(s.msg) { retry.value++ }
                is TmUiState.Ok -> if (s.rows.isEmpty()) {
                    EmptyBox("还没有申请人档案", "商标申请要用到申请人的名称、信用代码与营业执照。", "新增申请人") { openForm(null) }
                } else LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = Space.md, vertical = Space.sm),
                    verticalArrangement = Arrangement.spacedBy(Space.md),
                ) {
                    pendingDelete.value?.let { p ->
                        item {
                            ApplicantListDetailItem(p, deleteError.value, { pendingDelete.value = null; deleteError.value = null }, deleting.value) { a ->
                                deleting.value = true; deleteError.value = null
                                scope.launch { deleteTmApplicant(a, pendingDelete, banner, retry, deleteError, deleting) }
                            }
                        }
                    }
                    items(s.rows.size) { i ->
                        ApplicantListRowItem(s.rows, i, { openForm(it) }, { pendingDelete.value = it; deleteError.value = null })
                    }
                }
            }
        }
    }
}

/** 一份申请人档案卡：名称、信用代码、收件人与文件齐全情况，带编辑 / 删除。 */
@Composable
internal fun ApplicantCard(applicant: TmApplicant, onEdit: () -> Unit, onDelete: () -> Unit) {
    CyCard(Modifier.fillMaxWidth(), onClick = onEdit) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(applicant.company.ifBlank { "未命名申请人" }, Modifier.weight(1f), color = Brand.ink,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                StatusBadge(if (applicant.usable) "可用" else "待补全", if (applicant.usable) Brand.green else Brand.orange)
            }
            Spacer(Modifier.height(4.dp))
            Text(applicant.creditCode.ifBlank { "未填信用代码" }, color = Brand.ink3, fontSize = 12.sp)
            if (applicant.receiverLine.isNotBlank()) Text("收件人 ${applicant.receiverLine}", color = Brand.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                listOf("营业执照" to applicant.hasLicense, "授权书" to applicant.hasAuth, "委托书" to applicant.hasPoa)
                    .joinToString("  ") { (n, ok) -> (if (ok) "✓ " else "✗ ") + n },
                color = Brand.ink2, fontSize = 12.sp,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onEdit) { Text("编辑") }
                TextButton(onClick = onDelete) { Text("删除", color = Brand.red) }
            }
        }
    }
}

@Composable
private fun ApplicantForm(
    existing: TmApplicant?,
    form: MutableState<TmApplicantForm>,
    license: MutableState<PickedFile?>,
    auth: MutableState<PickedFile?>,
    poa: MutableState<PickedFile?>,
    stage: MutableState<String>,
    saveError: MutableState<String?>,
    saving: MutableState<Boolean>,
    prefillMsg: MutableState<String?>,
    prefillBusy: MutableState<Boolean>,
    onClose: () -> Unit,
    onSave: () -> Unit,
    onPrefill: () -> Unit,
) {
    val pickLicense = rememberFilePicker(imagesOnly = true) { license.value = it }
    val pickAuth = rememberFilePicker(imagesOnly = true) { auth.value = it }
    val pickPoa = rememberFilePicker(imagesOnly = false) { poa.value = it }
    val f = form.value
    fun edit(change: (TmApplicantForm) -> TmApplicantForm) { form.value = change(form.value); saveError.value = null }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar(if (existing == null) "新增申请人" else "编辑申请人", { if (!saving.value) onClose() })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onPrefill, enabled = !prefillBusy.value) { TmApplicantPrefillButtonText(prefillBusy) }
            }
            prefillMsg.value?.let { Text(it, color = Brand.ink3, fontSize = 12.sp) }
            ApplicantField("申请人名称（与营业执照一致）*", f.company) { v -> edit { it.copy(company = v) } }
            ApplicantField("统一社会信用代码 *", f.creditCode) { v -> edit { it.copy(creditCode = v) } }
            ApplicantField("营业执照地址", f.licenseAddress) { v -> edit { it.copy(licenseAddress = v) } }
            ApplicantField("收件人", f.receiverName) { v -> edit { it.copy(receiverName = v) } }
            ApplicantField("收件人电话", f.receiverPhone) { v -> edit { it.copy(receiverPhone = v) } }
            ApplicantField("收件人邮箱", f.receiverEmail) { v -> edit { it.copy(receiverEmail = v) } }
            ApplicantField("收件地址", f.receiverAddress) { v -> edit { it.copy(receiverAddress = v) } }
            ApplicantField("邮编", f.receiverZip) { v -> edit { it.copy(receiverZip = v) } }
            ApplicantField("委托书地址（选填）", f.poaAddress) { v -> edit { it.copy(poaAddress = v) } }
            Spacer(Modifier.height(Space.md))
            FileRow("营业执照 *（图片，≤8MB）", license.value, f.licenseImageId > 0, !saving.value, pickLicense)
            FileRow("授权书（图片，≤8MB）", auth.value, f.authImageId > 0, !saving.value, pickAuth)
            FileRow("委托书（图片或 PDF，≤10MB）", poa.value, f.poaFileId > 0, !saving.value, pickPoa)
            saveError.value?.let { Text(it, Modifier.padding(top = 8.dp), color = Brand.red, fontSize = 12.5.sp) }
            if (stage.value.isNotBlank()) Text(stage.value, Modifier.padding(top = 8.dp), color = Brand.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(Space.lg))
            PrimaryButton("保存", onSave, Modifier.fillMaxWidth(), loading = saving.value)
            Spacer(Modifier.height(Space.xl))
        }
    }
}

@Composable
private fun ApplicantField(label: String, value: String, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = { onValue(it.take(100)) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        textStyle = TextStyle(fontSize = 14.sp), label = { Text(label) }, singleLine = true,
    )
}

/** 一个文件位：新选的文件名 / 已上传 / 未上传，点「选择」换文件。 */
@Composable
private fun FileRow(label: String, picked: PickedFile?, uploaded: Boolean, enabled: Boolean, onPick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Brand.ink, fontSize = 13.sp)
            Text(picked?.name ?: if (uploaded) "已上传，可重新选择" else "未上传", color = Brand.ink3, fontSize = 11.5.sp)
        }
        Spacer(Modifier.width(Space.sm))
        TextButton(onClick = onPick, enabled = enabled) { Text("选择") }
    }
}
