/*
 * Keeps the JWT and a JSON account snapshot in KeyValueStore, and remembered login credentials in
 * SecureStorage tagged with an owner account id. account() reparses only when the stored raw
 * string changes, and every account write or clear resets that cache. Saving a session binds the
 * push recipient, and clearing it unbinds the recipient. credential() returns the remembered login
 * only when the owner id in the JSON, the separately stored owner id and the current account all
 * agree.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.KeyValueStore
import com.nortafen.app.platform.PushBridge
import com.nortafen.app.platform.SecureStorage
import com.nortafen.app.platform.base64UrlDecodeToString
import com.nortafen.app.platform.nowMillis

/**
 * 全局登录会话（单例）：JWT、账号快照与"记住帐号密码"的凭据。
 */
object Session {
    private const val PREF = "nortafen_auth"
    private const val KEY_TOKEN = "ssyq_jwt"
    private const val KEY_ACCOUNT = "ssyq_account"
    // 凭据 JSON 存在 SecureStorage；KEY_CRED_OWNER 是归属账号 id，用于防止换号后串用。
    private const val KEY_CRED = "ssyq_cred"
    private const val KEY_CRED_OWNER = "ssyq_cred_owner"

    /** JWT 原文；为空或空白时返回 null。 */
    fun token(): String? = KeyValueStore.getString(PREF, KEY_TOKEN)?.takeIf { it.isNotBlank() }

    fun isLoggedIn(): Boolean = token() != null

    /**
     * cachedAccount is the parse of cachedRaw; both start null, so a missing stored account
     * returns null without parsing.
     */
    private var cachedRaw: String? = null
    private var cachedAccount: Account? = null

    /** 当前账号；存储的原文不变时复用已解析的快照。 */
    fun account(): Account? {
        val raw = KeyValueStore.getString(PREF, KEY_ACCOUNT)
        if (raw != cachedRaw) {
            cachedAccount = Account.fromJson(raw)
            cachedRaw = raw
        }
        return cachedAccount
    }

    /** 当前登录账号 id；未登录返回 null。 */
    fun accountId(): Long? = account()?.id

    fun save(token: String, account: Account) {
        KeyValueStore.putString(PREF, KEY_TOKEN, token)
        KeyValueStore.putString(PREF, KEY_ACCOUNT, account.toJson())
        // Resetting the cache forces the next account() call to reparse the stored JSON.
        cachedRaw = null
        cachedAccount = null
        // 推送按账号绑定接收人
        if (account.id > 0) PushBridge.bindAccount(account.id.toString())
    }

    /** 局部更新本地账号缓存，token 不变。 */
    fun updateAccount(account: Account) {
        KeyValueStore.putString(PREF, KEY_ACCOUNT, account.toJson())
        cachedRaw = null
        cachedAccount = null
    }

    /** JWT 过期时间（毫秒），取自 payload 的 exp 声明。
     *  解析不到/无 exp → null。 */
    fun expiresAtMillis(): Long? {
        val jwt = token() ?: return null
        // A token with no dot yields null here.
        val payload = jwt.split(".").getOrNull(1) ?: return null
        // payload 是 base64url 的 JSON
        return try {
            val json = base64UrlDecodeToString(payload) ?: return null
            val exp = JSONObject(json).optLong("exp", 0L)
            // exp is in seconds; for example, exp 100 becomes 100000 ms, and a missing or zero exp
            // gives null.
            if (exp > 0) exp * 1000L else null
        } catch (_: Throwable) { null }
    }

    /** 已过期（或即将在 [skewMs] 内过期）。无过期时间时视为未过期。 */
    fun isExpired(skewMs: Long = 60_000L): Boolean {
        val exp = expiresAtMillis() ?: return false
        // With the default skew, a token expiring 30 seconds from now already counts as expired.
        return nowMillis() + skewMs >= exp
    }

    /** 成功登录后保存账号名 + 密码 + 是否手机号登录 + 归属账号 id。 */
    fun saveCredential(username: String, password: String, isPhone: Boolean, accountId: Long) {
        val obj = JSONObject()
        obj.put("u", username)
        obj.put("p", password)
        obj.put("phone", isPhone)
        obj.put("owner", accountId)
        SecureStorage.put(KEY_CRED, obj.toString())
        // The owner id is stored twice, inside the JSON and in KeyValueStore, and credential()
        // requires the two to match.
        KeyValueStore.putLong(PREF, KEY_CRED_OWNER, accountId)
    }

    /** 取已存凭据，返回 (username, password, phone)。
     *  不存在 / 归属 id 缺失或不匹配 / 与当前账号不一致 / 解析失败 → null。 */
    fun credential(): Triple<String, String, Boolean>? {
        val raw = SecureStorage.get(KEY_CRED) ?: return null
        var result: Triple<String, String, Boolean>? = null
        try {
            val obj = JSONObject(raw)
            val owner = obj.optLong("owner", 0L)
            val storedOwner = KeyValueStore.getLong(PREF, KEY_CRED_OWNER, 0L)
            // A missing or non-positive owner always fails here, so credentials saved with
            // accountId 0 are never returned.
            if (owner > 0 && owner == storedOwner) {
                val current = accountId()
                // When nobody is logged in, current is null and the credential is still returned;
                // only a different logged-in account blocks it.
                if (current != null && current != owner) return null
                result = Triple(obj.optString("u"), obj.optString("p"), obj.optBoolean("phone", false))
            }
        } catch (_: Throwable) { }
        return result
    }

    fun clearCredential() {
        SecureStorage.remove(KEY_CRED)
        KeyValueStore.remove(PREF, KEY_CRED_OWNER)
    }

    /** 清登录会话（token+account），保留记住的帐号密码。 */
    fun clearSessionKeepCredential() {
        KeyValueStore.remove(PREF, KEY_TOKEN)
        KeyValueStore.remove(PREF, KEY_ACCOUNT)
        cachedRaw = null
        cachedAccount = null
        PushBridge.unbindAccount()
    }

    /**
     * 全量清除：登录会话（token+account）+ 记住的帐号密码。
     */
    fun clear() {
        // The session is cleared first, which also unbinds push, and the remembered credentials
        // second.
        clearSessionKeepCredential()
        clearCredential()
    }
}
