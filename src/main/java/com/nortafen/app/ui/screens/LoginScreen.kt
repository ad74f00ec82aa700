/*
 * Signs the user in by phone code (login or register), by password or through WeChat. A
 * phone-binding step covers WeChat users without a linked account and accounts that have no phone.
 * All form state lives in remembered variables. The local functions sendCode, submit and weChat
 * validate input, set busy and launch calls on the screen's coroutine scope. Every successful
 * login goes through finish, which saves the session, stores a password credential when there is
 * one and clears the session notice. finish then either calls onLogin or switches to binding. busy
 * and the countdown gate the buttons, and failures land in the error text.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.data.Account
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Session
import com.nortafen.app.data.SessionGuard
import com.nortafen.app.data.WeChatLogin
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.GhostButton
import com.nortafen.app.ui.components.NoticeCard
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 1 开头的 11 位手机号。 */
private val PHONE_RE = Regex("^1\\d{10}$")

/**
 * 登录页：验证码登录（可切注册）/ 密码登录 / 微信登录；微信首次登录或账号未绑手机时进入绑定手机号一步。
 * 登录成功写入 Session，密码登录另存凭据供静默续登，最后 [onLogin] 回到发起登录的页面。
 */
@Composable
fun LoginScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    // Coroutines launched here end with the screen. Each catch rethrows CancellationException so
    // that leaving mid-request is not shown as an error.
    val scope = rememberCoroutineScope()
    var byCode by remember { mutableStateOf(true) }       // 验证码 / 密码
    var register by remember { mutableStateOf(false) }    // 验证码注册新账号
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var countdown by remember { mutableStateOf(0) }       // 重新获取验证码倒计时（秒）
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // 绑定手机号一步：微信登录给的 ticket，或已登录但没有手机号的账号（ticket 为空）
    var binding by remember { mutableStateOf(false) }
    // A non-null ticket means binding for a WeChat login. When binding is true and the ticket is
    // null, an already signed-in account is adding a phone.
    var bindTicket by remember { mutableStateOf<String?>(null) }
    // 失效提示（静默续登失败后跳来时带的文案）
    val notice = remember { SessionGuard.notice }

    // Keyed on countdown, so each decrement restarts the effect: 60 counts down one step per
    // second to 0 and then stops. Setting it to 0 ends the ticking.
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown-- }
    }

    // 登录成功：写会话，密码登录另存凭据（SessionGuard.resolve 续登要用），清掉失效提示。
    fun finish(token: String, account: Account, credential: Triple<String, String, Boolean>?) {
        Session.save(token, account)
        // The credential (account, password, whether the account is a phone) is stored with the
        // account id only for password logins; the other paths pass null.
        credential?.let { Session.saveCredential(it.first, it.second, it.third, account.id) }
        SessionGuard.onLoggedIn()
        // 账号还没有手机号（用户名登录）→ 先绑手机号，可跳过
        if (account.phone.isNullOrBlank()) {
            // The code and countdown are reset so that a countdown from the login step does not
            // block requesting the bind code. The null ticket sends later calls down the plain
            // BIND path.
            bindTicket = null; code = ""; countdown = 0; binding = true
        } else onLogin()
    }

    fun sendCode() {
        val p = phone.trim()
        // The pattern needs exactly 11 digits starting with 1; a 10-digit entry stops here with no
        // request sent.
        if (!PHONE_RE.matches(p)) { error = "请输入 11 位手机号"; return }
        error = ""; busy = true
        scope.launch {
            try {
                // The ticket is copied into a local so the null check and the call both use the
                // same value.
                val ticket = bindTicket
                // Branch order matters. WeChat binding needs the ticket, account binding uses the
                // BIND purpose, and otherwise the register toggle chooses REGISTER or LOGIN.
                when {
                    binding && ticket != null -> WeChatLogin.sendBindCode(ticket, p)
                    binding -> NortafenApi.sendCode(p, "BIND")
                    else -> NortafenApi.sendCode(p, if (register) "REGISTER" else "LOGIN")
                }
                // The countdown starts only after the request succeeds, so a failed send leaves
                // the button usable at once.
                countdown = 60
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = NortafenApi.friendlyAuthError(e.message ?: "", register)
            } finally { busy = false }
        }
    }

    fun submit() {
        val p = phone.trim()
        // Binding and code mode both need a valid phone and a code, while password mode needs both
        // fields. A valid form sets the error to empty, which clears any earlier message.
        error = when {
            binding || byCode -> when {
                !PHONE_RE.matches(p) -> "请输入 11 位手机号"
                code.isBlank() -> "请输入验证码"
                else -> ""
            }
            username.isBlank() || password.isBlank() -> "请输入账号和密码"
            else -> ""
        }
        if (error.isNotBlank()) return
        busy = true
        scope.launch {
            try {
                val ticket = bindTicket
                when {
                    // The server may answer a bind with NeedBind again. The new ticket replaces
                    // the old one and the user must request a fresh code, since the ticket has
                    // changed.
                    binding && ticket != null -> when (val r = WeChatLogin.bind(ticket, p, code.trim())) {
                        is WeChatLogin.Result.LoggedIn -> { binding = false; finish(r.token, r.account, null) }
                        is WeChatLogin.Result.NeedBind -> { bindTicket = r.ticket; error = "绑定未完成，请重新获取验证码" }
                    }
                    binding -> {
                        NortafenApi.bindPhone(p, code.trim())
                        // After the server binds the phone, the saved account is updated locally
                        // with it. onLogin is called directly, skipping finish.
                        Session.account()?.let { Session.updateAccount(it.copy(phone = p)) }
                        onLogin()
                    }
                    byCode -> {
                        // The same call registers or logs in, depending on the register toggle.
                        val (token, account) = NortafenApi.loginWithPhoneCode(p, code.trim(), register)
                        finish(token, account, null)
                    }
                    else -> {
                        val u = username.trim()
                        // An account name that matches the phone pattern is sent as a phone login,
                        // and that flag is stored with the credential.
                        val isPhone = PHONE_RE.matches(u)
                        val (token, account) = NortafenApi.loginWithPassword(u, password, isPhone)
                        finish(token, account, Triple(u, password, isPhone))
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = NortafenApi.friendlyAuthError(e.message ?: "", register)
            } finally { busy = false }
        }
    }

    fun weChat() {
        error = ""
        // 未配置或没装微信：SDK 检测不到就直接提示，不拉起授权
        if (!WeChatLogin.usable()) {
            error = "未检测到微信客户端，请先安装微信，或改用手机号登录"
            return
        }
        busy = true
        scope.launch {
            try {
                val wxCode = WeChatLogin.requestCode()
                // A null code means authorization was not completed. return@launch still runs the
                // finally block, so busy is reset.
                if (wxCode == null) { error = "微信授权未完成，请重试或改用手机号登录"; return@launch }
                when (val r = WeChatLogin.start(wxCode)) {
                    is WeChatLogin.Result.LoggedIn -> finish(r.token, r.account, null)
                    is WeChatLogin.Result.NeedBind -> {
                        // NeedBind prefills the phone the server returned and resets the code and
                        // countdown before the binding form is shown.
                        bindTicket = r.ticket; phone = r.phone; code = ""; countdown = 0; binding = true
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // WeChat failures show the raw exception message, or a fixed fallback when there
                // is none; they do not go through friendlyAuthError.
                error = e.message ?: "微信登录失败，请改用手机号登录"
            } finally { busy = false }
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar(if (binding) "绑定手机号" else "登录", onBack = {
            // 关闭登录页时失效提示一并清掉
            SessionGuard.consumeNotice(); onBack()
        })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.lg, vertical = Space.sm),
        ) {
            // The notice card appears only when the screen opened with a pending session notice.
            notice?.let {
                NoticeCard("需要重新登录", it, Brand.orange)
            }
            if (binding) {
                DetailSection("绑定手机号") {
                    Text(
                        if (bindTicket != null) "首次用微信登录，请绑定手机号；已有账号的手机号会直接合并。"
                        else "绑定手机号后可用验证码登录，也便于接收订单与到期提醒。",
                        color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp,
                    )
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                    TypeChip("验证码登录", byCode) { byCode = true; error = "" }
                    TypeChip("密码登录", !byCode) { byCode = false; error = "" }
                }
                Spacer(Modifier.height(Space.md))
            }
            if (binding || byCode) {
                LoginField("手机号", phone, "11 位手机号", 11, KeyboardType.Phone) { phone = it }
                Spacer(Modifier.height(Space.md))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        LoginField("验证码", code, "短信验证码", 6, KeyboardType.Number) { code = it }
                    }
                    Spacer(Modifier.width(Space.sm))
                    // Sending is allowed only when the countdown is 0 and no request is running.
                    GhostButton(
                        if (countdown > 0) "${countdown}s 后重发" else "获取验证码",
                        onClick = { sendCode() },
                        modifier = Modifier.padding(top = 22.dp),
                        enabled = countdown == 0 && !busy,
                    )
                }
            } else {
                LoginField("账号", username, "手机号或用户名", 40) { username = it }
                Spacer(Modifier.height(Space.md))
                LoginField("密码", password, "登录密码", 40, KeyboardType.Password, secret = true) { password = it }
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(Space.sm))
                Text(error, color = Brand.red, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(Space.lg))
            // The label follows the current mode; binding with a WeChat ticket shows "绑定并登录".
            PrimaryButton(
                when {
                    binding -> if (bindTicket != null) "绑定并登录" else "绑定"
                    byCode && register -> "注册并登录"
                    else -> "登录"
                },
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth(),
                loading = busy,
            )
            Spacer(Modifier.height(Space.md))
            if (binding) {
                // 只有已登录的账号可以跳过；微信绑定不绑就没有账号
                if (bindTicket == null) {
                    Text("跳过", color = Brand.ink3, fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onLogin() })
                }
            } else {
                // The register toggle shows only in code mode and clears the error each time it is
                // flipped.
                if (byCode) {
                    Text(
                        if (register) "已有账号？直接验证码登录" else "还没有账号？验证码注册",
                        color = Brand.blue, fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally).clickable { register = !register; error = "" },
                    )
                    Spacer(Modifier.height(Space.xl))
                }
                // Disabled while any request is running, so a WeChat login cannot overlap one
                // already in progress.
                GhostButton("微信登录", onClick = { weChat() }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
            }
            Spacer(Modifier.height(Space.xl))
        }
    }
}

/** 单行输入：标签 + 输入框；[maxLength] 之外的输入不收。 */
@Composable
private fun LoginField(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    Column {
        Text(label, color = Brand.ink2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = value,
            onValueChange = { if (it.length <= maxLength) onChange(it) },
            placeholder = { Text(placeholder, color = Brand.ink3, fontSize = 13.sp) },
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        )
    }
}
