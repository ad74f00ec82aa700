/*
 * Wraps the Alibaba Cloud mobile push SDK in a process-wide singleton that catches SDK failures
 * and logs or swallows them instead of throwing. register builds the SDK config from
 * caller-supplied keys and stores the resulting CloudPushService in service, which awaitToken,
 * unregister, bindAccount and unbindAccount need and otherwise skip. configured is written from
 * the register callback, token polling and unregister, so it tracks whether a deviceId is known
 * rather than what register returned. Separately, offerRoute and consumePendingRoute hand over one
 * pending route with its timestamp.
 */
package com.nortafen.app.platform

import android.app.Application
import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import kotlinx.coroutines.delay

/**
 * 离线推送封装 —— 接入阿里云移动推送（Android 实现）。
 *
 * **密钥约束**：AppKey / 推送 AppSecret 由调用方在运行期传入 `register()`，
 * 共享源码只持有"密钥参数"而非密钥本身。
 *
 * 流程：
 * 1. `register(appKey, secret)` → 初始化阿里云 SDK + 注册通道；
 * 2. `awaitToken()` 轮询获取设备推送 token（deviceId）；
 * 3. `bindAccount/unbindAccount` 绑定/解绑账号；
 * 4. `consumePendingRoute()` 读取并清空待打开的 route。
 *
 * 失败一律降级：异常只记日志，不向外抛出。
 */
object PushBridge {
    /** 已注册且具备可用设备 token 时为 true（凭据可用 + 注册成功 + 拿到 deviceId）。 */
    @Volatile
    private var configured = false

    /**
     * Written together with pendingAt by offerRoute and cleared together by consumePendingRoute.
     */
    @Volatile
    private var pendingRoute: String? = null
    @Volatile
    private var pendingAt: Long = 0L

    fun isConfigured(): Boolean = configured

    /** 注册推送通道。appKey/appSecret 由调用方传入。 */
    fun register(appKey: String, appSecret: String): Boolean {
        // Blank keys also clear configured, even if an earlier registration succeeded, while any
        // stored service is kept.
        if (appKey.isBlank() || appSecret.isBlank()) {
            platformLog("PushBridge", "推送凭据为空，跳过注册")
            configured = false
            return false
        }
        // Only returns early once a deviceId is known; if registration is still pending or failed,
        // the SDK is initialised and registered again.
        if (configured && service != null) return true
        return try {
            val context: Context = AndroidPlatform.appContext
            val app = context.applicationContext as Application
            val config = PushInitConfig.Builder()
                .application(app)
                .appKey(appKey)
                .appSecret(appSecret)
                .build()
            PushServiceFactory.init(config)
            val svc = PushServiceFactory.getCloudPushService()
            svc.setLogLevel(2)
            // 推送消息由 NortafenPushIntentService 处理
            svc.setPushIntentService(NortafenPushIntentService::class.java)
            svc.register(context, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    // 注册成功后以 deviceId 是否有值作为可用标志
                    val token = svc.deviceId
                    // Runs after register has already returned true, so configured may turn true
                    // only later, and a success with no deviceId leaves it false.
                    configured = !token.isNullOrBlank()
                    platformLog("PushBridge", "推送注册成功 deviceId.hasValue=$configured")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    configured = false
                    platformLog("PushBridge", "推送注册失败 code=$errorCode msg=$errorMessage")
                }
            })
            // Stored before the registration callback arrives, so awaitToken can poll while
            // registration is still in progress.
            service = svc
            true
        } catch (e: Throwable) {
            platformLog("PushBridge", "推送 SDK 初始化异常：${e.message}")
            configured = false
            false
        }
    }

    /** 轮询获取设备推送 token（deviceId），超时返回 null。 */
    suspend fun awaitToken(timeoutMs: Long = 20_000): PushToken? {
        val svc = service ?: return null
        // Polls every 200 ms, so the default 20 000 ms allows about 100 reads; an exception from
        // deviceId counts as not ready yet.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val token = runCatching { svc.deviceId }.getOrNull()
            if (!token.isNullOrBlank()) {
                // Also sets configured when the token appears after the register callback saw
                // none.
                configured = true
                return PushToken(provider = "aliyun", token = token)
            }
            delay(200)
        }
        platformLog("PushBridge", "等待 deviceId 超时（${timeoutMs}ms）")
        return null
    }

    fun unregister() {
        val svc = service ?: return
        runCatching {
            svc.turnOffPushChannel(object : CommonCallback {
                override fun onSuccess(response: String?) {
                    platformLog("PushBridge", "已关闭推送通道")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    platformLog("PushBridge", "关闭推送通道失败 code=$errorCode")
                }
            })
        }.onFailure {
            platformLog("PushBridge", "关闭推送通道异常：${it.message}")
        }
        // Cleared at once, without waiting for the channel-off callback; service is kept, so later
        // bind or unbind calls still reach the SDK.
        configured = false
    }

    /** 以账号 ID 绑定设备组。 */
    fun bindAccount(accountId: String) {
        val svc = service ?: run {
            platformLog("PushBridge", "绑账号跳过：推送未初始化")
            return
        }
        if (accountId.isBlank()) return
        runCatching {
            svc.bindAccount(accountId, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    platformLog("PushBridge", "已绑定账号 accountId=$accountId")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    platformLog("PushBridge", "绑定账号失败 code=$errorCode msg=$errorMessage")
                }
            })
        }.onFailure { platformLog("PushBridge", "绑定账号异常：${it.message}") }
    }

    fun unbindAccount() {
        val svc = service ?: return
        runCatching {
            svc.unbindAccount(object : CommonCallback {
                override fun onSuccess(response: String?) {
                    platformLog("PushBridge", "已解绑账号")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    platformLog("PushBridge", "解绑账号失败 code=$errorCode")
                }
            })
        }.onFailure { platformLog("PushBridge", "解绑账号异常：${it.message}") }
    }

    /**
     * 读取"待打开会话"的 route。
     * 取一次即清空；超过 120s 视为过期丢弃。
     */
    fun consumePendingRoute(): String? {
        val r = pendingRoute
        val at = pendingAt
        pendingRoute = null
        pendingAt = 0L
        // The route was already cleared above, so a stale one is dropped too. Example: offered at
        // 1 000 ms and read at 121 500 ms gives 120 500 > 120 000, so null; exactly 120 000 ms old
        // is still returned.
        if (r == null || System.currentTimeMillis() - at > 120_000) return null
        return r
    }

    /** 回填待打开的 route（模块内可见）。 */
    internal fun offerRoute(route: String?) {
        // Null or blank routes leave the earlier route untouched; a new one overwrites it and
        // restarts the 120 s window.
        if (!route.isNullOrBlank()) {
            pendingRoute = route
            pendingAt = System.currentTimeMillis()
        }
    }

    /**
     * Set only by register; while null, the SDK-facing methods return early.
     */
    private var service: CloudPushService? = null
}
