/*
 * Tracks session health as two StateFlows plus a notice string for the UI. onTokenRejected drops
 * the token but keeps the stored credential and raises needsAttention. resolve then clears that
 * flag and retries a password login with the credential. Success saves the new session; a
 * network-like error only sets a retry notice, while any other error or a missing credential sets
 * loggedOut.
 */
package com.nortafen.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SessionGuard {
    /** true → 登录状态失效，需要处理 */
    private val _needsAttention = MutableStateFlow(false)
    val needsAttention: StateFlow<Boolean> = _needsAttention

    /** true → 静默续登失败，需要重新登录 */
    private val _loggedOut = MutableStateFlow(false)
    val loggedOut: StateFlow<Boolean> = _loggedOut

    /** 提示文案：null=无；非空=展示并随登录成功/关闭清空 */
    var notice: String? = null
        private set

    /** 清 token、保留凭据、置 notice */
    fun onTokenRejected() {
        // Does nothing when Session.token() is null, so a rejection with no token held changes no
        // state.
        if (Session.token() == null) return
        Session.clearSessionKeepCredential()
        notice = "登录状态已失效"
        _needsAttention.value = true
    }

    /** 用保存的凭据重新登录；返回是否登录有效 */
    suspend fun resolve(): Boolean {
        _needsAttention.value = false
        val credential = Session.credential() ?: run {
            // 没有凭据：强制登录
            Session.clearSessionKeepCredential()
            notice = "登录已过期，请重新登录"
            _loggedOut.value = true
            return false
        }
        return try {
            val (s, a) = NortafenApi.loginWithPassword(credential.first, credential.second, credential.third)
            Session.save(s, a)
            notice = null
            _loggedOut.value = false
            true
        } catch (e: Exception) {
            if (isNetworkError(e)) {
                // 网络异常：不清会话
                notice = "网络异常，请稍后重试"
            } else {
                // 其他错误 → 清会话，必须重新登录
                Session.clear()
                notice = "登录已过期，请重新登录"
                _loggedOut.value = true
            }
            // Both failure paths return false, but only the non-network one raises loggedOut, so a
            // caller can call resolve again after a network error.
            false
        }
    }

    fun onLoggedIn() { notice = null; _needsAttention.value = false; _loggedOut.value = false }
    fun consumeNotice() { notice = null }
    fun consumeLoggedOut() { _loggedOut.value = false }

    private fun isNetworkError(e: Exception): Boolean {
        // Checks for case-insensitive substrings, first in the exception's simple class name and
        // then in its message; for example, a SocketTimeoutException matches "sockettimeout".
        val cls = (e::class.simpleName ?: "").lowercase()
        if (listOf("ioexception","unknownhost","connectexception","sockettimeout","nsurlerror")
                .any { cls.contains(it) }) return true
        val msg = (e.message ?: "").lowercase()
        return listOf("timeout","timed out","unable to resolve host","failed to connect",
            "connection reset","connection refused","network is unreachable","服务无响应","接口无响应",
            "socket","ssl","offline","nsurlerror").any { msg.contains(it) }
    }
}
