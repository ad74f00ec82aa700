/*
 * Receives push SDK callbacks and displays incoming notifications itself. onNotification picks a
 * route from extraMap, falling back to the messages deep link. It checks the notification
 * permission on Android 13+, makes sure the push channel exists, then posts a notification whose
 * tap opens MainActivity with the route as the data URI. onNotificationOpened hands the raw route
 * to PushBridge. Pass-through messages and removals are only logged.
 */
package com.nortafen.app.platform

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage

/**
 * 阿里云推送的接收器：接管【透传消息】与【通知】两路回调。
 *
 * 通知到达时由本 app 自行展示（需要通知权限）；通知 extraMap 里带 `route`（nortafen:// 深链）
 * 才能让 app 跳到通知内容，点开时把 route 交给 [PushBridge]。
 */
class NortafenMessageReceiver : MessageReceiver() {

    /**
     * 通知到达：解析 route（缺省 nortafen://messages），有通知权限时自行展示通知，
     * 点击通知打开 MainActivity 并带上 route。
     */
    override fun onNotification(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        // Without a context nothing can be shown, so the callback returns before logging.
        if (context == null) return
        // A missing, empty or blank route falls back to the messages link.
        val route = extraMap?.get("route")?.takeIf { it.isNotBlank() } ?: "nortafen://messages"
        platformLog("PushBridge", "通知到达 title=${title ?: ""} route=$route")

        // Android 13+ 没有通知权限时不展示。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            platformLog("PushBridge", "没有通知权限，跳过展示（消息已到达但不可见）")
            return
        }

        // The channel is created before notify so that the builder's CHANNEL_ID names a channel
        // that exists.
        ensureChannel(context)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(route)
            // The explicit class name sends the intent to MainActivity in this package, whatever
            // the route's scheme resolves to.
            setClassName(context.packageName, "com.nortafen.app.MainActivity")
            // NEW_TASK is needed because the receiver starts the Activity from a non-Activity
            // context. SINGLE_TOP lets an existing top instance take the intent instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the route hash as the request code keeps one PendingIntent per route.
        // UPDATE_CURRENT refreshes it, and IMMUTABLE sets the mutability flag that Android 12+
        // requires.
        val pi = PendingIntent.getActivity(
            context, route.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The id decides stacking. Messages with different msg_id values get separate
        // notifications. Two messages without msg_id but with the same route share
        // route.hashCode(), so the second replaces the first.
        val notifId = extraMap?.get("msg_id")?.hashCode() ?: route.hashCode()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title ?: "示例应用")
            .setContentText(summary ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary ?: ""))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
        // A failure from notify, such as a permission exception, is logged and does not escape the
        // callback.
        runCatching {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        }.onFailure { platformLog("PushBridge", "展示通知失败：${it.message}") }
    }

    /** 透传消息：只记日志。 */
    override fun onMessage(context: Context?, message: CPushMessage?) {
        platformLog("PushBridge", "透传消息 id=${message?.messageId ?: ""}")
    }

    /**
     * 用户点了通知本体。把 extraMap 里的 route 登记进 [com.nortafen.app.platform.PushBridge]。
     */
    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        // The route is passed on exactly as received, which may be null or blank, with no default
        // applied here.
        val route = extraMap?.get("route")
        PushBridge.offerRoute(route)
        platformLog("PushBridge", "点击通知 route=${route ?: "(空)"}")
    }

    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        platformLog("PushBridge", "通知被移除 id=${messageId ?: ""}")
    }

    /**
     * 建服务通知渠道（已存在则跳过），与 [NortafenPushIntentService] 共用 `push` 渠道。
     */
    private fun ensureChannel(ctx: Context) {
        runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // An existing channel is left untouched, so repeated calls keep the first name,
            // description and importance.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "服务通知", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "订单、项目、任务等服务消息提醒"
                },
            )
        }.onFailure { platformLog("PushBridge", "建推送通知渠道失败：${it.message}") }
    }

    /**
     * Both push classes use this channel id, so their notifications land in one channel.
     */
    private companion object {
        /** 渠道 ID（与 [NortafenPushIntentService] 共用）。 */
        const val CHANNEL_ID: String = "push"
    }
}
