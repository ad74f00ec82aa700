/*
 * Hosts the Compose UI and sends deep links to DeepLinks.dispatch from three entry points: the
 * launch intent in onCreate, new intents while the activity is running, and a pending route taken
 * from PushBridge on every resume. On create it also asks for the notification permission on
 * Android 13 and later. It then starts a coroutine that waits up to 20 seconds for a push token,
 * logs it, and binds it to the signed-in account if there is one.
 */
package com.nortafen.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.nortafen.app.data.Session
import com.nortafen.app.platform.DeepLinks
import com.nortafen.app.platform.PushBridge
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        DeepLinks.dispatch(intent?.dataString)
        setContent { com.nortafen.app.App() }
        // 推送诊断：把 deviceId + provider 打到 logcat。
        logPushDeviceId()
    }

    /** 拉一次 token，已登录时绑定到账户。 */
    private fun logPushDeviceId() {
        // The coroutine is tied to lifecycleScope, so it is cancelled when the activity is
        // destroyed, and a token that arrives after that is neither logged nor bound.
        lifecycleScope.launch {
            // Any exception from awaitToken becomes null here, so it is logged the same way as a
            // missing token.
            val info = runCatching { PushBridge.awaitToken(20_000L) }.getOrNull()
            if (info == null) {
                Log.i("PushBridge", "deviceId 未取到（未注册/超时）")
                return@launch
            }
            Log.i("PushBridge", "deviceId=${info.token} provider=${info.provider}")
            // 只有已登录用户才绑定。
            Session.accountId()?.let { PushBridge.bindAccount(it.toString()) }
        }
    }

    // 应用已在前台/后台时收到深链：更新 intent 后直接派发。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this link instead of the launch one.
        setIntent(intent)
        DeepLinks.dispatch(intent.dataString)
    }

    // 回到前台时消费一次性深链。
    override fun onResume() {
        super.onResume()
        // This runs on every resume; a null result dispatches nothing.
        PushBridge.consumePendingRoute()?.let { DeepLinks.dispatch(it) }
    }

    /** Android 13+ 通知运行时权限。 */
    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // Any exception from the request is swallowed, and this class does not handle the
            // permission result.
            runCatching {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7101)
            }
        }
    }
}
