// Stand-in for Aliyun Mobile Push (the vendor SDK is not served by any registry): a local push
// service with no server. register() makes a device id on this machine and keeps it; bindAccount
// / unbindAccount record the account; a message handed to deliverNotification / deliverMessage
// reaches the app as the SDK delivers it: to the service set with setPushIntentService, otherwise
// as a broadcast to the app's MessageReceiver.
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.sdk.android.push.AliyunMessageIntentService
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import java.util.UUID

class StandInCloudPushService internal constructor(private val config: PushInitConfig) : CloudPushService {
    internal val application get() = config.application
    private val prefs = config.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var intentService: Class<out AliyunMessageIntentService>? = null
    private var channelOn = false

    override val deviceId: String?
        get() = if (channelOn) prefs.getString(KEY_DEVICE_ID, null) else null

    /** Account bound to this device, or null. */
    val account: String?
        get() = prefs.getString(KEY_ACCOUNT, null)

    override fun setLogLevel(level: Int) {}

    override fun setPushIntentService(service: Class<out AliyunMessageIntentService>) {
        intentService = service
    }

    override fun register(context: Context, callback: CommonCallback) {
        if (config.appKey.isBlank() || config.appSecret.isBlank()) {
            callback.onFailed("INVALID_KEY", "appKey / appSecret missing")
            return
        }
        if (prefs.getString(KEY_DEVICE_ID, null) == null) {
            prefs.edit().putString(KEY_DEVICE_ID, UUID.randomUUID().toString().replace("-", "")).apply()
        }
        channelOn = true
        callback.onSuccess(deviceId)
    }

    override fun turnOffPushChannel(callback: CommonCallback) {
        channelOn = false
        callback.onSuccess("channel off")
    }

    override fun bindAccount(account: String, callback: CommonCallback) {
        if (deviceId == null) return callback.onFailed("NOT_REGISTERED", "push channel is not registered")
        prefs.edit().putString(KEY_ACCOUNT, account).apply()
        callback.onSuccess(account)
    }

    override fun unbindAccount(callback: CommonCallback) {
        if (deviceId == null) return callback.onFailed("NOT_REGISTERED", "push channel is not registered")
        prefs.edit().remove(KEY_ACCOUNT).apply()
        callback.onSuccess("unbound")
    }

    /** Hands a notification message to the app; false when the channel is not registered. */
    fun deliverNotification(
        title: String,
        summary: String,
        extraMap: Map<String, String> = emptyMap(),
        messageId: String = UUID.randomUUID().toString(),
    ): Boolean = deliver(AliyunMessageIntentService.TYPE_NOTIFICATION, messageId, title, summary, extraMap)

    /** Hands a pass-through message to the app; false when the channel is not registered. */
    fun deliverMessage(title: String, content: String, messageId: String = UUID.randomUUID().toString()): Boolean =
        deliver(AliyunMessageIntentService.TYPE_MESSAGE, messageId, title, content, emptyMap())

    private fun deliver(type: String, messageId: String, title: String, body: String, extraMap: Map<String, String>): Boolean {
        if (deviceId == null) return false
        val ctx = config.application
        val intent = Intent(AliyunMessageIntentService.ACTION_RECEIVE)
            .putExtra(AliyunMessageIntentService.EXTRA_TYPE, type)
            .putExtra(AliyunMessageIntentService.EXTRA_MESSAGE_ID, messageId)
            .putExtra(AliyunMessageIntentService.EXTRA_TITLE, title)
            .putExtra(AliyunMessageIntentService.EXTRA_SUMMARY, body)
            .putExtra(AliyunMessageIntentService.EXTRA_MAP, Bundle().apply { extraMap.forEach { (k, v) -> putString(k, v) } })
        val service = intentService
        if (service != null) {
            ctx.startService(intent.setClass(ctx, service))
        } else {
            ctx.sendBroadcast(intent.setPackage(ctx.packageName))
        }
        return true
    }

    private companion object {
        const val PREFS = "aliyun_push_standin"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_ACCOUNT = "account"
    }
}
