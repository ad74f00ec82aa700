/*
 * Receives push SDK callbacks as a service and shapes how the SDK renders notifications.
 * hookNotificationBuild supplies a NotificationConfigure that sets the push channel, icon and
 * priority. When extraMap holds a non-blank route, it replaces the tap action with a PendingIntent
 * that opens MainActivity on that route. onNotification and onNotificationOpened both hand the raw
 * route to PushBridge.offerRoute. onCreate prepares the shared channel before any notification is
 * built.
 */
package com.nortafen.app.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.alibaba.sdk.android.push.AliyunMessageIntentService
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.alibaba.sdk.android.push.notification.NotificationConfigure
import com.alibaba.sdk.android.push.notification.PushData

/**
 * 阿里云移动推送的消息服务：透传消息与通知回调在这里接收。
 *
 * 通知展示与点击都会把 extraMap 里的「route」键原样递给 [PushBridge.offerRoute]；
 * 通知展示前由 [hookNotificationBuild] 指定 `push` 渠道、图标与点击跳转。
 */
class NortafenPushIntentService : AliyunMessageIntentService() {

    override fun onMessage(context: Context?, message: CPushMessage?) {
        platformLog("PushBridge", "透传消息 id=${message?.messageId ?: ""}")
    }

    override fun onNotification(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        // Unlike routeOf, this passes blank or null routes through unchanged.
        val route = extraMap?.get("route")
        PushBridge.offerRoute(route)
        platformLog("PushBridge", "通知已展示 title=${title ?: ""} route=${route ?: "(空)"}")
    }

    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        val route = extraMap?.get("route")
        PushBridge.offerRoute(route)
        platformLog("PushBridge", "点击通知 route=${route ?: "(空)"}")
    }

    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        platformLog("PushBridge", "通知被移除 id=${messageId ?: ""}")
    }

    /**
     * 通知展示钩子：给渲染前的 builder 指定服务渠道、app 图标与高优先级；
     * 带 route 的通知把点击 Intent 换成打开 app 主 Activity 的深链。
     */
    override fun hookNotificationBuild(): NotificationConfigure = object : NotificationConfigure() {
        // The framework-builder variant only assigns the channel, leaving the icon and tap action
        // to the SDK.
        override fun configBuilder(builder: Notification.Builder, data: PushData?) {
            builder.setChannelId(CHANNEL_ID)
        }

        override fun configBuilder(builder: NotificationCompat.Builder, data: PushData?) {
            builder.setChannelId(CHANNEL_ID)
            builder.setSmallIcon(appIconRes())
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            // Without a usable route, the builder keeps whatever content intent the SDK assigned.
            routeOf(data)?.let { builder.setContentIntent(routePendingIntent(it)) }
        }

        // Setting contentIntent on the built notification as well covers the case where the SDK
        // renders without the compat builder. With no route it returns and changes nothing.
        override fun configNotification(notification: Notification?, data: PushData?) {
            val route = routeOf(data) ?: return
            notification?.contentIntent = routePendingIntent(route)
        }
    }

    /**
     * Blank values become null, so an empty or whitespace route never turns into a deep link.
     */
    private fun routeOf(data: PushData?): String? =
        data?.extraMap?.get("route")?.takeIf { it.isNotBlank() }

    /**
     * Builds the same intent shape as the receiver: ACTION_VIEW with the route as data, the
     * explicit MainActivity target, and the route hash as request code.
     */
    private fun routePendingIntent(route: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(route)).apply {
            setClassName(packageName, "com.nortafen.app.MainActivity")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this, route.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun appIconRes(): Int {
        // An icon of 0 means no application icon is set, or reading it threw. In that case the
        // system info drawable is used.
        val icon = runCatching { applicationInfo.icon }.getOrDefault(0)
        return if (icon != 0) icon else android.R.drawable.ic_dialog_info
    }

    override fun onCreate() {
        super.onCreate()
        // 提前建好服务通知渠道。
        ensureChannel(this)
    }

    /**
     * Whichever push class runs first creates the channel. Later calls find it and skip, so the
     * name and description here match the receiver's.
     */
    private fun ensureChannel(ctx: Context) {
        runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "服务通知", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "订单、项目、任务等服务消息提醒"
                },
            )
        }.onFailure { platformLog("PushBridge", "建推送渠道失败：${it.message}") }
    }

    /**
     * If the two ids diverge, the receiver and the SDK-rendered notifications will post to
     * different channels.
     */
    private companion object {
        /**
         * Must equal CHANNEL_ID in NortafenMessageReceiver.
         */
        const val CHANNEL_ID: String = "push"
    }
}
