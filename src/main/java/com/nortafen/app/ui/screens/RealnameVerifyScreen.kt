/*
 * Renders the real-name verification screen in this order: a login prompt, then a loading or
 * retryable error state, then a verified summary, a submission result, or the applicant form. Two
 * LaunchedEffects feed the form. One loads the current status, and the other runs license
 * recognition for company applicants. Each fills only fields that are still blank. The form
 * validates locally and then calls Realname.submit in a coroutine. The outcome lands in result,
 * which swaps the form for ResultCard, or in rejected, which shows a red notice above the button.
 * The private composables below hold no state of their own and are driven entirely by the screen's
 * remembered values.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Identity
import com.nortafen.app.data.Realname
import com.nortafen.app.data.Session
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.decodeImageBitmap
import com.nortafen.app.platform.rememberFilePicker
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailRow
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Accepts exactly 11 digits starting with 1, with nothing before or after. "1" followed by ten
 * digits passes, while spaces, dashes or a "+86" prefix fail. It is checked only after the
 * blank-field checks.
 */
private val MOBILE_RE = Regex("^1\\d{10}$")

// 实名认证提交页。
// - 已实名 → 摘要，"完成"
// - 可提交 → 个人/企业 + 营业执照 + 资料 → 提交
// - result 反馈 → 完成
// addMode：为另一家公司新增绑定，不显示已实名摘要。
@Composable
fun RealnameVerifyScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    addMode: Boolean = false,
    onLogin: () -> Unit = {},
) {
    // Read again on every recomposition. It keys both the recognition and status effects, so a
    // changed value restarts them.
    val loggedIn = Session.isLoggedIn()
    val scope = rememberCoroutineScope()

    // --- 加载实名状态 ---
    var loading by remember { mutableStateOf(true) }
    // A non-blank value makes the content area show ErrorBox instead of the form. It is cleared at
    // the start of each load.
    var loadError by remember { mutableStateOf("") }
    // Bumped by the ErrorBox retry and after a successful individual start. Each bump reruns the
    // status-loading effect.
    var reloadKey by remember { mutableStateOf(0) }
    // Stays null when not logged in, in addMode, or when loadStatus returns null. A null status
    // shows the start-as-individual entry, unless in addMode.
    var status by remember { mutableStateOf<Realname.Status?>(null) }

    // --- 表单 ---
    var company by remember { mutableStateOf("") }
    // Submitted only for company applicants. For individuals the submitted creditCode is the phone
    // number instead.
    var creditCode by remember { mutableStateOf("") }
    // Compared as a literal string against "企业" and "个人" throughout the screen. Only "企业" triggers
    // recognition and the credit-code field.
    var applicantType by remember { mutableStateOf("企业") }
    // Set by either chip click. Once true, a reload no longer copies the applicant type from the
    // loaded status.
    var typeTouched by remember { mutableStateOf(false) }  // 防二次加载用 status 默认值盖掉用户选择
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }

    // --- 营业执照识别 ---
    // 选中照片后自动识别，把「名称 / 统一社会信用代码 / 注册地址」预填进表单，减少手输。
    // 识别失败不阻断提交，只是要手填字段；识别结果只填空缺字段。
    var recognizing by remember { mutableStateOf(false) }
    // Kept after success and shown as a green summary card whenever it is non-null.
    var recogInfo by remember { mutableStateOf<Realname.LicenseInfo?>(null) }
    var recogError by remember { mutableStateOf("") }
    // Holds the name#size key of the last successful recognition. An empty value means nothing has
    // been recognised yet.
    var recogKey by remember { mutableStateOf("") }
    // The submit validation blocks until this is true. It is toggled by the square checkbox next
    // to the confirmation text.
    var agreed by remember { mutableStateOf(false) }

    // --- 营业执照照片（个人类型为身份证明照片）---
    var license by remember { mutableStateOf<PickedFile?>(null) }
    // Decoded from license bytes. It stays null while decoding is pending or when no file is
    // picked.
    var thumb by remember { mutableStateOf<ImageBitmap?>(null) }

    // --- 提交态 ---
    var submitting by remember { mutableStateOf(false) }
    // Progress text pushed by Realname.submit through onStage. It is reset to empty when each
    // submit starts.
    var submitHint by remember { mutableStateOf("") }
    var formError by remember { mutableStateOf("") }
    // Set only when submit throws Realname.LicenseRejected. It is cleared before each new submit.
    var rejected by remember { mutableStateOf<Realname.LicenseRejected?>(null) }
    // Once non-null, the form is replaced by ResultCard, unless the status-verified branch wins
    // first.
    var result by remember { mutableStateOf<Realname.Result?>(null) }

    // Each pick replaces license, which restarts both the thumbnail effect and the recognition
    // effect keyed on it.
    val picker = rememberFilePicker(true) { file -> license = file }

    // 选中照片后解码缩略图；清空选择时缩略图一并清空。
    LaunchedEffect(license) { thumb = license?.let { decodeImageBitmap(it.bytes) } }

    // 企业类型选中营业执照后 → 识别预填名称/统一社会信用代码/地址。
    // 用文件大小+名称做去重，避免同一张图反复识别。个人类型不识别（身份证明不参与执照匹配）。
    LaunchedEffect(license, applicantType, loggedIn) {
        // Exits early when no file is picked. Clearing the file therefore leaves earlier
        // recognised values in place.
        val f = license ?: return@LaunchedEffect
        if (!loggedIn || applicantType != "企业") return@LaunchedEffect
        // The dedup key joins the file name and byte count. For example, "a.jpg" with 204800 bytes
        // gives "a.jpg#204800".
        val key = f.name + "#" + f.bytes.size
        // recogKey is written only on success. A failed file is recognised again whenever the
        // effect reruns, such as after switching to 个人 and back.
        if (recogKey == key) return@LaunchedEffect
        // Changing license or type cancels a running call. The catch rethrows the cancellation,
        // and finally still clears recognizing so the pick button re-enables.
        recognizing = true; recogError = ""
        try {
            val info = Realname.recognizeLicense(f)
            // Recording the key only after a successful call keeps failures retryable.
            recogInfo = info; recogKey = key
            // 识别结果预填（仅填空缺字段，避免覆盖用户已手改的内容）
            if (company.isBlank()) company = info.name
            if (creditCode.isBlank()) creditCode = info.code
            if (address.isBlank()) address = info.address
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Falls back to a fixed message when the exception has no message. The notice below
            // adds the manual-entry hint.
            recogError = e.message ?: "执照识别失败，请手动填写"
        } finally { recognizing = false }
    }

    // 加载实名状态并预填仍为空的字段；addMode 下不加载。
    LaunchedEffect(reloadKey, loggedIn) {
        // Not logged in means there is nothing to load. Clearing loading lets the login prompt
        // branch render.
        if (!loggedIn) { loading = false; return@LaunchedEffect }
        if (addMode) {
            // In addMode the status is dropped, so neither the verified card nor the
            // existing-profile notice appears. This return also skips the phone fallback below.
            status = null; loading = false; return@LaunchedEffect
        }
        loading = true; loadError = ""
        try {
            // May return null. In that case no fields are filled and status stays null.
            val st = Realname.loadStatus()
            status = st
            st?.let {
                if (company.isBlank()) company = it.company
                if (creditCode.isBlank()) creditCode = it.taxNo
                if (phone.isBlank()) phone = it.phone
                // Only the two known values are accepted. Anything else keeps the current
                // selection, whose default is 企业.
                if (!typeTouched && (it.applicantType == "企业" || it.applicantType == "个人")) {
                    applicantType = it.applicantType
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // The phone fallback below still runs after a failure, but ErrorBox hides the form
            // until a retry succeeds.
            loadError = e.message ?: "加载失败"
        }
        // 手机号兜底：档案手机号 → 账号手机号
        if (phone.isBlank()) phone = status?.phone?.ifBlank { null } ?: Session.account()?.prettyPhone ?: ""
        // Reached on both success and failure, so the spinner never sticks after a load.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CyTopBar(if (addMode) "新增绑定企业" else "实名认证", onBack)
        // weight(1f) gives the content all the height left under the top bar, so the inner column
        // can scroll.
        Box(Modifier.weight(1f)) {
            // The branch order matters. Login is checked before loading, because loading starts
            // true and the status effect clears it for logged-out users.
            when {
                // 未登录：引导先登录，登录后本页重组即可提交。
                !loggedIn -> Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("登录后完成企业实名认证", color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "实名认证要绑定到你的账号档案，需要先登录；登录后回到本页即可提交，也可在「企业账户与档案」页查看认证状态。",
                            color = Brand.ink2, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 19.sp,
                        )
                        Spacer(Modifier.height(18.dp))
                        PrimaryButton("去登录", onClick = onLogin, modifier = Modifier.fillMaxWidth())
                    }
                }
                loading -> LoadingBox()
                // Retry bumps reloadKey, which reruns the status effect and sets loading back to
                // true.
                loadError.isNotBlank() -> ErrorBox(loadError) { reloadKey++ }
                else -> {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Local copies allow smart casts of the delegated state values in the
                        // branches below.
                        val st = status
                        val res = result
                        val isCompany = applicantType == "企业"
                        // A verified status outside addMode takes priority over a submission
                        // result. Otherwise result comes next, and the form is shown last.
                        when {
                            // 已实名（且非新增绑定模式：addMode 是给新公司再绑定，不应被"已实名"挡住）
                            !addMode && st != null && st.verified -> VerifiedCard(st, onDone)
                            // 已提交出结果
                            res != null -> ResultCard(res, onDone, addMode)
                            else -> {
                                // 申请人类型
                                DetailSection(title = "申请人类型", trailing = "必选") {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Each chip click also clears the form and recognition
                                        // errors. Switching to 企业 reruns recognition, which skips
                                        // if recogKey already matches the picked file.
                                        TypeChip("企业", isCompany) { applicantType = "企业"; typeTouched = true; formError = ""; recogError = "" }
                                        Spacer(Modifier.width(8.dp))
                                        TypeChip("个人", !isCompany) { applicantType = "个人"; typeTouched = true; formError = ""; recogError = "" }
                                    }
                                }
                                Spacer(Modifier.height(10.dp))
                                // 营业执照 / 身份证明照片（企业类型自动识别预填）
                                DetailSection(
                                    title = if (isCompany) "营业执照" else "身份证明",
                                    trailing = if (isCompany) "自动识别" else "照片",
                                ) {
                                    val picked = license
                                    // Clicks are disabled while recognizing, so the license cannot
                                    // be swapped mid-call by this button.
                                    Box(
                                        Modifier.fillMaxWidth()
                                            .clip(RoundedCornerShape(Radius.sm))
                                            .background(if (recognizing) Brand.blueLight else Brand.blue)
                                            .clickable(enabled = !recognizing) { picker() }
                                            .padding(horizontal = 12.dp, vertical = 14.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            when {
                                                recognizing -> "正在识别执照…"
                                                picked == null && isCompany -> "拍照 / 选择营业执照"
                                                picked == null -> "拍照 / 选择身份证明照片"
                                                else -> "重新拍照 / 换一张"
                                            },
                                            color = if (recognizing) Brand.blue else Color.White,
                                            fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                                        )
                                    }
                                    picked?.let {
                                        Spacer(Modifier.height(8.dp))
                                        // Size uses integer division. For example, 1500 bytes
                                        // shows 1 KB and anything under 1024 bytes shows 0 KB.
                                        Text("${it.name}（${it.bytes.size / 1024} KB）", color = Brand.ink, fontSize = 12.sp)
                                        thumb?.let { b ->
                                            Spacer(Modifier.height(8.dp))
                                            Image(
                                                bitmap = b,
                                                contentDescription = if (isCompany) "营业执照预览" else "身份证明预览",
                                                modifier = Modifier.fillMaxWidth().height(120.dp)
                                                    .clip(RoundedCornerShape(Radius.sm)).background(Color.White),
                                                contentScale = ContentScale.Fit,
                                            )
                                        }
                                    }
                                    // 识别结果回显（企业）
                                    recogInfo?.let { info ->
                                        Spacer(Modifier.height(8.dp))
                                        // Blank name and code show "—", and address and legal
                                        // person lines appear only when present. The trailing
                                        // paragraph says the fields stay editable.
                                        val summary = buildString {
                                            append("企业名称：").append(info.name.ifBlank { "—" })
                                            append("\n统一社会信用代码：").append(info.code.ifBlank { "—" })
                                            if (info.address.isNotBlank()) append("\n注册地址：").append(info.address)
                                            if (info.person.isNotBlank()) append("\n法定代表人：").append(info.person)
                                            append("\n\n下面的信息可以直接修改；提交时会按你确认的内容再核验一次。")
                                        }
                                        NoticeCard("已按执照自动填写，请核对", summary, Brand.green)
                                    }
                                    // 识别失败提示（照片仍可提交，需手动填写）
                                    if (recogError.isNotBlank()) {
                                        Spacer(Modifier.height(8.dp))
                                        NoticeCard("没能自动识别", "${recogError}\n可以手动填写下面的信息，或换一张四角完整、文字清晰的照片。", Brand.orange)
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        if (isCompany) "支持 JPG / PNG，建议小于 5MB；提交前会按执照上的企业名称与统一社会信用代码再核验一次，不一致会被拦下。"
                                        else "支持 JPG / PNG，建议小于 5MB；个人类型不核验执照。",
                                        color = Brand.ink3, fontSize = 11.5.sp, lineHeight = 17.sp,
                                    )
                                }
                                Spacer(Modifier.height(10.dp))
                                // 资料表单
                                DetailSection(
                                    title = if (isCompany) "企业信息" else "个人信息",
                                    trailing = "全部必填",
                                ) {
                                    // 提示文案因模式而异
                                    Text(
                                        if (addMode) "为另一家公司新增绑定：填这家公司的实名信息并上传营业执照，提交后它会加入你的「企业归属」，可直接在「企业账户与档案」页切换。同一家公司填一次即可，重复提交不会新建第二份档案。"
                                        else "提交后系统会为你创建/更新客户档案（新用户信息）并绑定到当前账号；绑定后可查看共享员工项目与「我的」五个板块。",
                                        color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp,
                                    )
                                    // 未实名但库里已有档案 → 这是改绑/重提该档案，不是首次新建，明确告诉用户。
                                    if (st != null && !st.verified) {
                                        // Shown when a profile exists but is not verified. It
                                        // reuses that profile's id from status.
                                        Spacer(Modifier.height(6.dp))
                                        Text("档案 #${st.profileId} 已存在但尚未通过实名认证，可在此重新提交或补充资料（以平台审核结果为准）。",
                                            color = Brand.orange, fontSize = 12.5.sp, lineHeight = 19.sp)
                                    }
                                    Spacer(Modifier.height(12.dp))
                                    // 还没有档案时，提供以个人身份直接开始的入口；addMode 下不显示。
                                    if (st == null && !addMode) {
                                        // This state is remembered inside the conditional block,
                                        // so it resets whenever the entry leaves composition.
                                        var starting by remember { mutableStateOf(false) }
                                        Text(
                                            if (starting) "正在以个人身份开始…" else "想先用起来？点这里以「个人身份」开始（只用你的姓名 + 手机号，随时可升级）",
                                            color = Brand.blue, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
                                            modifier = Modifier.clickable(enabled = !starting) {
                                                starting = true
                                                scope.launch {
                                                    // A null return counts as failure. starting is
                                                    // cleared before the outcome is recorded either way.
                                                    val ok = Identity.ensureDefaultProfile() != null
                                                    starting = false
                                                    formError = if (ok) "" else "操作失败，请稍后重试。"
                                                    // On success the status is reloaded, which
                                                    // recomputes st and may hide this entry.
                                                    if (ok) reloadKey++  // 成功后重新加载实名状态
                                                }
                                            },
                                        )
                                        Spacer(Modifier.height(12.dp))
                                    }
                                    // The same company state holds the company name for 企业 and the
                                    // person's name for 个人. Only the label and placeholder change.
                                    val companyLabel = (if (isCompany) "企业名称" else "姓名") + " *"
                                    RealnameField(
                                        companyLabel,
                                        company, if (isCompany) "与营业执照一致（已自动填写）" else "填本人真实姓名", 60,
                                    ) { company = it }
                                    Spacer(Modifier.height(12.dp))
                                    if (isCompany) {
                                        // Shown only for companies. A value typed earlier survives
                                        // a switch to 个人 but is not submitted then.
                                        RealnameField("统一社会信用代码 *", creditCode, "营业执照上的 18 位代码（已自动填写）", 32) { creditCode = it }
                                        Spacer(Modifier.height(12.dp))
                                    }
                                    // Max length 11 with the phone keyboard. An edit that would
                                    // exceed 11 characters, such as a longer paste, is dropped
                                    // whole.
                                    RealnameField("手机号 *", phone, "11 位手机号", 11, KeyboardType.Phone) { phone = it }
                                    Spacer(Modifier.height(12.dp))
                                    RealnameField(
                                        if (isCompany) "注册地址 *" else "所在城市 / 地址 *",
                                        address, if (isCompany) "省 / 市 / 区 + 详细地址（已自动填写）" else "如：深圳市南山区", 80,
                                    ) { address = it }
                                }
                                Spacer(Modifier.height(6.dp))
                                // 提交前须勾选确认
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Acts as a hand-built checkbox. Each tap flips agreed, and
                                    // the tick renders only when it is true.
                                    Box(
                                        Modifier.size(20.dp).clip(RoundedCornerShape(4.dp))
                                            .background(if (agreed) Brand.blue else Color.White)
                                            .clickable { agreed = !agreed },
                                        contentAlignment = Alignment.Center,
                                    ) { if (agreed) Text("✓", color = Color.White, fontSize = 13.sp) }
                                    Spacer(Modifier.width(8.dp))
                                    Text("我确认以上信息真实、与证照一致", color = Brand.ink2, fontSize = 11.5.sp, lineHeight = 16.sp)
                                }
                                // 营业执照核验不通过提示
                                rejected?.let { r ->
                                    Spacer(Modifier.height(8.dp))
                                    // Uses the rejection message or a fallback. A "识别到：name /
                                    // code" line is added only if either value is non-blank, with
                                    // "—" for the blank one. Each diff entry then follows on its
                                    // own "· " line.
                                    val detail = buildString {
                                        append(r.message ?: "请稍后重试")
                                        if (r.recognizedName.isNotBlank() || r.recognizedCode.isNotBlank()) {
                                            append("\n识别到：")
                                            append(r.recognizedName.ifBlank { "—" })
                                            append(" / ")
                                            append(r.recognizedCode.ifBlank { "—" })
                                        }
                                        r.diff.forEach { append("\n· ").append(it) }
                                    }
                                    NoticeCard(
                                        "营业执照核验未通过，已拦下提交。",
                                        detail,
                                        Brand.red,
                                    )
                                }
                                if (formError.isNotBlank()) {
                                    Spacer(Modifier.height(10.dp))
                                    Text(formError, color = Brand.red, fontSize = 12.5.sp, lineHeight = 18.sp)
                                }
                                Spacer(Modifier.height(16.dp))
                                PrimaryButton(
                                    if (addMode) "提交并新增绑定" else "提交实名认证",
                                    onClick = {
                                        val name = company.trim()
                                        val code = (if (isCompany) creditCode else phone).trim()
                                        val mobile = phone.trim()
                                        val addr = address.trim()
                                        formError = when {
                                            // 执照还在识别中 → 等识别完成再提交（识别结果会预填名称/代码）
                                            recognizing -> "执照还在识别中，等识别完成再提交。"
                                            // The first matching rule wins, and the checks run in
                                            // this order: recognizing, name, mobile, address,
                                            // credit code (companies only), mobile format,
                                            // license, agreed. For example, a blank name with no
                                            // photo reports only the missing fields.
                                            name.isBlank() ->
                                                if (isCompany) "请把企业名称、手机号、注册地址填写完整。"
                                                else "请把姓名、手机号、所在城市填写完整。"
                                            mobile.isBlank() ->
                                                if (isCompany) "请把企业名称、手机号、注册地址填写完整。"
                                                else "请把姓名、手机号、所在城市填写完整。"
                                            addr.isBlank() ->
                                                if (isCompany) "请把企业名称、手机号、注册地址填写完整。"
                                                else "请把姓名、手机号、所在城市填写完整。"
                                            // Only reached once name, phone and address are
                                            // non-blank. For individuals this check is skipped,
                                            // since code then holds the phone.
                                            isCompany && code.isBlank() -> "请填统一社会信用代码（营业执照上的 18 位代码）。"
                                            // Runs after the blank checks, so this message appears
                                            // only for a non-empty phone that fails the pattern.
                                            !MOBILE_RE.matches(mobile) -> "手机号格式不对，请填 11 位手机号。"
                                            // Checked after the text fields, so a missing photo is
                                            // reported only once all fields are filled.
                                            license == null -> if (isCompany) "请上传营业执照图片。" else "请上传身份证明照片。"
                                            !agreed -> "请先勾选「信息真实、与证照一致」。"
                                            else -> ""
                                        }
                                        if (formError.isNotBlank()) return@PrimaryButton
                                        val lic = license ?: return@PrimaryButton
                                        rejected = null  // 重新提交清空上次核验不通过信息
                                        submitHint = ""; submitting = true
                                        scope.launch {
                                            // submitting is cleared in finally on every outcome,
                                            // including cancellation, which is rethrown.
                                            try {
                                                // A returned Result switches the view to ResultCard
                                                // on the next composition. onStage writes progress
                                                // into submitHint while the call runs.
                                                result = Realname.submit(
                                                    Realname.Form(company = name, creditCode = code,
                                                    phone = mobile, address = addr,
                                                    applicantType = applicantType, agree = agreed), license = lic,
                                                    onStage = { submitHint = it },
                                                )
                                            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                                                // A license rejection goes to the red rejection
                                                // card. Any other error becomes formError text under
                                                // the form.
                                                if (e is Realname.LicenseRejected) rejected = e
                                                else formError = e.message ?: "提交失败"
                                            } finally { submitting = false }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    loading = submitting,
                                )
                                // The hint is visible only while submitting, even though its last
                                // text is kept until the next submit.
                                if (submitting && submitHint.isNotBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(submitHint, color = Brand.ink3, fontSize = 12.sp)
                                }
                            }
                        }
                        // This bottom spacer follows whichever branch was shown: verified card,
                        // result or form.
                        Spacer(Modifier.height(20.dp))
                    }
                }
            }
        }
    }
}

/**
 * Read-only summary of a verified profile showing its id, company name and tax number, with a done
 * button that calls onDone.
 */
@Composable
private fun VerifiedCard(status: Realname.Status, onDone: () -> Unit) {
    DetailSection(title = "实名认证") {
        StatusBadge("实名已认证", Brand.green)
        Spacer(Modifier.height(10.dp))
        DetailRow("档案编号", "#${status.profileId}")
        DetailRow("企业名称", status.company)
        DetailRow("税号", status.taxNo)
    }
    Spacer(Modifier.height(16.dp))
    PrimaryButton("完成", onClick = onDone, modifier = Modifier.fillMaxWidth())
}

/**
 * Maps each Realname.Result variant to a status section or a coloured notice. Every variant ends
 * with the same done button.
 */
@Composable
private fun ResultCard(result: Realname.Result, onDone: () -> Unit, addMode: Boolean) {
    // Covers Bound, BoundOther, NoProfile and Unverified. Only Bound changes its output based on
    // addMode.
    when (result) {
        is Realname.Result.Bound -> {
            // 档案已建但未写入企业归属列表 → 给出可操作指引。
            if (!result.linked) {
                // An unlinked Bound is checked before addMode. It shows the orange guidance in
                // both modes.
                NoticeCard(
                    "企业档案已创建，但还没加入企业归属",
                    "企业「${result.company}」的档案（#${result.profileId}）已建档，但未能写入你的企业归属列表，所以「切换企业归属」里暂时看不到它。\n请退出本页后下拉刷新重试；仍看不到就把本提示截图发给客服 000-00000000 核对。",
                    Brand.orange,
                )
            } else if (addMode) {
                // 新增绑定结果：告诉用户已为哪家公司建档并切到它。
                DetailSection(title = "新增绑定结果") {
                    StatusBadge("已新增绑定", Brand.green)
                    Spacer(Modifier.height(8.dp))
                    Text("已为「${result.company}」建立企业档案（#${result.profileId}），并已切换为当前归属。在「企业账户与档案」里可随时切回其他企业。",
                        color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
                }
            } else {
                DetailSection(title = "提交结果") {
                    StatusBadge("实名认证已提交", Brand.green)
                    Spacer(Modifier.height(8.dp))
                    Text("账号已绑定企业档案（档案 #${result.profileId}）。",
                        color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
                }
            }
        }
        // 当前账号已绑定另一家企业的档案，本次提交未新建档案。
        is Realname.Result.BoundOther -> NoticeCard(
            "本次未新建档案，已绑定的是另一家企业",
            "提交已送达。当前账号已绑定企业档案 #${result.profileId}（${result.company}，税号 ${result.taxNo}），本次填写的税号 ${result.submittedTaxNo} 未新建档案。\n若这不是你要绑定的企业，请联系客服 000-00000000 核对。",
            Brand.orange,
        )
        is Realname.Result.NoProfile -> NoticeCard(
            "平台没有建立客户档案",
            "提交已送达，但平台没有建立客户档案（既未新建信用户，也未关联到你的账号）。请勿重复提交，把本提示截图发给客服 000-00000000 核查流程配置。",
            Brand.red,
        )
        // 已提交但查询档案失败 → 结果不明，提示稍后查看
        is Realname.Result.Unverified ->
            NoticeCard("未能确认建档结果", "实名认证已提交，但未能确认建档结果（查询档案失败）。请稍后到个人中心查看，或联系客服 000-00000000 核对。", Brand.orange)
    }
    // Shared by all variants, so every result can be dismissed through onDone.
    Spacer(Modifier.height(16.dp))
    PrimaryButton("完成", onClick = onDone, modifier = Modifier.fillMaxWidth())
}

/**
 * Labelled single-line text field with a length cap and a selectable keyboard type. The caller
 * owns the value.
 */
@Composable
private fun RealnameField(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    Column {
        Text(label, color = Brand.ink2, fontSize = 12.5.sp)   // 字段标签
        Spacer(Modifier.height(6.dp))
        // Edits longer than maxLength are ignored entirely rather than truncated, so the field
        // keeps its previous value.
        OutlinedTextField(
            value = value,
            onValueChange = { if (it.length <= maxLength) onChange(it) },
            placeholder = { Text(placeholder, color = Brand.ink3, fontSize = 13.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        )
    }
}

/**
 * Pill-shaped toggle. Its look depends only on the selected flag, and the parent's onClick updates
 * the state.
 */
@Composable
internal fun TypeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.pill))
            .background(if (selected) Brand.blue else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(text, color = if (selected) Color.White else Brand.ink2, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal)
    }
}
