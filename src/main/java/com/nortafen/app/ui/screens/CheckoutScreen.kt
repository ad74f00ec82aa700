/*
 * Builds the order confirmation screen for one product and SKU, then hands submission to
 * submitCheckout. Without a session it shows the login prompt instead. Otherwise a LaunchedEffect
 * loads the product and its configured order fields, and loads the user's trademark applicant
 * names only when some field asks for an applicant. The form keeps field answers in a key-to-value
 * map in remembered state, alongside quantity, contact, phone, note and the offline-payment
 * choice. Pressing submit validates with OrderForm first and launches submitCheckout only when
 * every field passes, passing it the state holders themselves.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Money
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.OrderField
import com.nortafen.app.data.OrderForm
import com.nortafen.app.data.Product
import com.nortafen.app.data.Session
import com.nortafen.app.data.TrademarkApplicants
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DatePickField
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground
import kotlinx.coroutines.launch

/**
 * 下单页：产品下单表单（后台配置的字段）+ 数量 + 联系人 / 手机号 / 补充说明 + 在线或对公转账，
 * 提交后建单并进入订单页（[onPaid] 带订单号与是否线下支付）。
 */
@Composable
fun CheckoutScreen(
    productId: Long,
    skuId: Long,
    onBack: () -> Unit,
    onPaid: (orderId: Long, offline: Boolean) -> Unit,
    onLogin: () -> Unit,
) {
    // Without a session only the login prompt is composed and the function returns, so no state is
    // remembered and no product load starts.
    if (!Session.isLoggedIn()) {
        NeedLoginScreen("确认下单", "登录后才能下单，订单与支付进度都记在你的账号下。", onLogin, onBack)
        return
    }
    val scope = rememberCoroutineScope()
    val product = remember { mutableStateOf<Product?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // Bumped by the error box's retry. It serves only as a LaunchedEffect key, so each increment
    // reruns the load.
    val retry = remember { mutableStateOf(0) }
    val fields = remember { mutableStateOf<List<OrderField>>(emptyList()) }
    // Answers are keyed by OrderField.key. Every edit stores a new map rather than mutating the
    // old one, which is what lets Compose see the change.
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Contact and phone start from the logged-in account and fall back to empty strings when the
    // account has no value.
    val contact = remember { mutableStateOf(Session.account()?.displayName.orEmpty()) }
    val note = remember { mutableStateOf("") }
    // Starts at 1; the step buttons below keep it within 1..99.
    val qty = remember { mutableStateOf(1) }
    val phone = remember { mutableStateOf(Session.account()?.phone.orEmpty()) }
    val payOffline = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // 申请人字段的可选项：我的商标申请人档案
    val applicants = remember { mutableStateOf<List<String>>(emptyList()) }

    // Runs on first composition and again whenever productId or retry changes. Loading is cleared
    // in finally, so the spinner ends on success and on failure alike.
    LaunchedEffect(productId, retry.value) {
        loading.value = true; error.value = ""
        try {
            // A missing product is turned into an exception so that it reaches the same error
            // message path as a network failure.
            val p = NortafenApi.fetchService(productId) ?: throw IllegalStateException("该服务不存在或已下架")
            product.value = p
            fields.value = p.formFields
            if (p.formFields.any { it.isApplicant }) {
                // A failed applicant lookup turns into an empty list. With no names, an applicant
                // field falls back to a plain text input in OrderFieldInput.
                applicants.value = runCatching { TrademarkApplicants.list().map { it.company } }.getOrDefault(emptyList())
            }
        } catch (e: Exception) {
            error.value = e.message ?: "网络异常"
        } finally {
            loading.value = false
        }
    }

    val p = product.value
    // The SKU is matched by id and may be absent. In that case the spec line shows the raw id and
    // both prices fall back to the product's own.
    val sku = p?.skus?.firstOrNull { it.id == skuId }
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("确认下单", onBack)
        Box(Modifier.weight(1f)) {
            when {
                loading.value -> LoadingBox()
                // This branch also covers a load that finished without a product, which shows the
                // generic 加载失败 text.
                error.value.isNotBlank() || p == null -> ErrorBox(error.value.ifBlank { "加载失败" }) { retry.value++ }
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.md)) {
                    DetailSection {
                        Text(p.name, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        // For example, a SKU with a blank name reads 标准版, and a skuId of 42 that
                        // matches no SKU reads #42.
                        Text("规格：${sku?.name?.ifBlank { "标准版" } ?: "#$skuId"}", color = Brand.ink3, fontSize = 12.5.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(sku?.priceText ?: p.priceText, color = Brand.red, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    if (fields.value.isNotEmpty()) {
                        DetailSection(title = "下单信息") {
                            fields.value.forEach { f ->
                                OrderFieldInput(f, values.value[f.key].orEmpty(), applicants.value) {
                                    // Any edit also clears the last validation error, so a stale
                                    // message does not stay over corrected input.
                                    values.value = values.value + (f.key to it); submitError.value = ""
                                }
                                Spacer(Modifier.height(Space.sm))
                            }
                        }
                    }
                    DetailSection(title = "数量") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The minus button is disabled at 1 and the plus button at 99, which
                            // keeps the quantity in 1..99.
                            StepButton("−", qty.value > 1) { qty.value-- }
                            Text("${qty.value}", Modifier.padding(horizontal = Space.lg), color = Brand.ink, fontSize = 15.sp)
                            StepButton("+", qty.value < 99) { qty.value++ }
                        }
                    }
                    DetailSection(title = "联系方式") {
                        // Input past the limit is cut off: 20 characters for contact and phone,
                        // 200 for the note.
                        CheckoutTextField("联系人", contact.value) { contact.value = it.take(20) }
                        Spacer(Modifier.height(Space.sm))
                        CheckoutTextField("手机号", phone.value, KeyboardType.Phone) { phone.value = it.take(20) }
                        Spacer(Modifier.height(Space.sm))
                        CheckoutTextField("补充说明（选填）", note.value) { note.value = it.take(200) }
                    }
                    DetailSection(title = "支付方式") {
                        PayOption("在线支付（余额优先，其余走支付宝）", !payOffline.value) { payOffline.value = false }
                        PayOption("对公转账（线下支付，上传汇款凭证）", payOffline.value) { payOffline.value = true }
                    }
                    if (submitError.value.isNotBlank()) {
                        Text(submitError.value, color = Brand.red, fontSize = 12.5.sp)
                        Spacer(Modifier.height(Space.sm))
                    }
                    Spacer(Modifier.height(Space.lg))
                }
            }
        }
        // The bottom bar with the total and the submit button appears only after a product has
        // been loaded.
        if (p != null) {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("合计", color = Brand.ink3, fontSize = 11.5.sp)
                    // The total is unit price times quantity, using the SKU price before the
                    // product's fromPrice. For example, a price of 199 with quantity 3 formats 597
                    // through Money.yuan; with no price at all it shows 面议.
                    Text((sku?.price ?: p.fromPrice)?.let { Money.yuan(it * qty.value) } ?: "面议",
                        color = Brand.red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                PrimaryButton("提交订单", {
                    // Taps are ignored while a submission is in flight, so a double tap cannot
                    // start a second submission.
                    if (submitting.value) return@PrimaryButton
                    // 按后台配置逐项校验，第一条不通过的直接提示
                    val msg = OrderForm.validate(fields.value, values.value)
                    // A failed check returns before submitting is set, which leaves the button
                    // usable.
                    if (msg.isNotBlank()) { submitError.value = msg; return@PrimaryButton }
                    submitError.value = ""; submitting.value = true
                    // submitCheckout receives the state holders rather than their current values,
                    // so it works on the same live state the form shows and can write submitError
                    // and submitting back.
                    scope.launch {
                        submitCheckout(productId, skuId, onPaid, fields, values, contact, note, qty, phone,
                            payOffline, submitError, submitting)
                    }
                }, Modifier.width(132.dp), loading = submitting.value)
            }
        }
    }
}

/** 一个下单字段：按 type 给输入框、选项或日期选择。 */
@Composable
private fun OrderFieldInput(f: OrderField, value: String, applicants: List<String>, onValue: (String) -> Unit) {
    // Required fields get a trailing asterisk in their label.
    val label = if (f.required) "${f.label} *" else f.label
    // Date fields are matched first. An applicant field becomes a choice list only when applicant
    // names were loaded; otherwise it drops to the text input below.
    when {
        f.type == OrderForm.TYPE_DATE -> DatePickField(label, value, onChange = onValue)
        f.isSelect || (f.isApplicant && applicants.isNotEmpty()) -> Column {
            Text(label, color = Brand.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            (if (f.isApplicant) applicants else f.options).forEach { o ->
                PayOption(o, value == o) { onValue(o) }
            }
        }
        else -> CheckoutTextField(
            label, value,
            when (f.type) {
                // Only the keyboard differs for number, phone and domain fields; every text field
                // still accepts any text, cut to f.max characters before it is stored.
                OrderForm.TYPE_NUMBER -> KeyboardType.Decimal
                OrderForm.TYPE_TEL -> KeyboardType.Phone
                OrderForm.TYPE_DOMAIN -> KeyboardType.Uri
                else -> KeyboardType.Text
            },
            f.hint, singleLine = !f.isTextArea,
        ) { onValue(it.take(f.max)) }
    }
}

@Composable
private fun CheckoutTextField(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    hint: String = "",
    singleLine: Boolean = true,
    onValue: (String) -> Unit,
) {
    // The placeholder is attached only when a hint is given, so a blank hint leaves the field
    // without one.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 14.sp),
        label = { Text(label) },
        placeholder = if (hint.isNotBlank()) ({ Text(hint) }) else null,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

/** 单选行：选中时品牌色圆点。 */
@Composable
private fun PayOption(text: String, selected: Boolean, onClick: () -> Unit) {
    // Serves as the radio row both for payment methods and for select-type order fields; the whole
    // row is the click target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.xs)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is a 16dp square clipped with the pill radius. It is drawn brand blue when
        // selected and line grey otherwise.
        Box(
            Modifier.width(16.dp).height(16.dp).clip(RoundedCornerShape(Radius.pill))
                .background(if (selected) Brand.blue else Brand.line),
        )
        Spacer(Modifier.width(Space.sm))
        Text(text, color = if (selected) Brand.ink else Brand.ink2, fontSize = 13.5.sp)
    }
}

@Composable
private fun StepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the button greys out and clickable ignores taps, which is how the quantity
    // limits are held.
    Box(
        Modifier.width(32.dp).height(32.dp).clip(RoundedCornerShape(Radius.xs))
            .background(if (enabled) Brand.blueLight else Color(0xFFF0F2F6))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (enabled) Brand.blue else Brand.ink3, fontSize = 16.sp) }
}
