package com.nortafen.app.platform

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 到期前的续费本地提醒。
 *
 * 无通知权限（Android 13+）时静默跳过，失败只记日志。
 */
object ExpiryAlarms {
    private const val CHANNEL_ID = "expiry"
    /**
     * Every expiry notification uses this id, so posting a new one replaces the one still shown.
     */
    private const val NOTIFICATION_ID = 1001
    /**
     * The two request codes keep the daily alarm and the per-notice alarms apart; per-notice
     * alarms all share REQ_CODE_NOTICE and differ only by data URI.
     */
    private const val REQ_CODE_ALARM = 2001
    private const val REQ_CODE_NOTICE = 2002
    private const val PREFS = "expiry_alarms"
    /**
     * Holds the scheduled notice ids joined by newlines.
     */
    private const val KEY_SCHEDULED = "scheduled_ids"
    internal const val ACTION_NOTICE = "com.nortafen.app.action.EXPIRY_NOTICE"
    internal const val EXTRA_TITLE = "title"
    internal const val EXTRA_TEXT = "text"

    /** 注册渠道（幂等）。 */
    fun ensureChannel() {
        runCatching {
            val ctx = AndroidPlatform.appContext
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // This return, like the one above, exits ensureChannel itself, because runCatching is
            // inline.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val ch = NotificationChannel(CHANNEL_ID, "到期提醒", NotificationManager.IMPORTANCE_DEFAULT)
            ch.description = "业务到期前的续费提醒"
            nm.createNotificationChannel(ch)
        }.onFailure { platformLog("ExpiryAlarms", "建通知渠道失败：${it.message}") }
    }

    /**
     * 排一个每天 9 点的到期巡检闹钟（非精确重复）。
     */
    fun scheduleDailyCheck() {
        runCatching {
            val ctx = AndroidPlatform.appContext
            val am = (ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager) ?: return
            val target = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 9)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
                // Example: called at 10:30, today's 9:00 has passed, so the first trigger is
                // tomorrow at 9:00; a call at exactly 9:00:00.000 also moves to tomorrow because
                // of <=.
                if (timeInMillis <= System.currentTimeMillis()) add(java.util.Calendar.DAY_OF_YEAR, 1)
            }.timeInMillis
            // pendingBroadcast yields an equal PendingIntent each time, so calling this again
            // replaces the existing repeating alarm instead of adding a second one.
            am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                target,
                AlarmManager.INTERVAL_DAY,
                pendingBroadcast(ctx),
            )
        }.onFailure { platformLog("ExpiryAlarms", "排每日到期检查失败：${it.message}") }
    }

    /**
     * 用拉到的到期快照整体替换排期：先撤掉上次排的各条提醒，再为每条 [ScheduledNotice]
     * 在其触发时间排一个闹钟（非精确），到点由 [ExpiryAlarmReceiver] 弹出该条提醒。
     */
    fun replaceScheduled(notices: List<ScheduledNotice>) {
        runCatching {
            val ctx = AndroidPlatform.appContext
            val am = (ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager) ?: return
            // Cancel matches on action, component and data URI but not extras, so empty title and
            // text still find the alarm scheduled for that id.
            KeyValueStore.getString(PREFS, KEY_SCHEDULED).orEmpty().split('\n')
                .filter { it.isNotBlank() }
                .forEach { id -> am.cancel(noticeBroadcast(ctx, id, "", "")) }
            // Ids in both the old and new lists were cancelled above and are set again here with
            // the new time and text; an empty list just cancels everything.
            notices.forEach { n ->
                am.set(AlarmManager.RTC_WAKEUP, n.triggerAtMillis, noticeBroadcast(ctx, n.id, n.title, n.text))
            }
            // Saved only after scheduling, so the next call knows which ids to cancel.
            KeyValueStore.putString(PREFS, KEY_SCHEDULED, notices.joinToString("\n") { it.id })
            platformLog("ExpiryAlarms", "已排到期提醒 ${notices.size} 条")
        }.onFailure { platformLog("ExpiryAlarms", "排到期提醒失败：${it.message}") }
    }

    /** 单条提醒的闹钟：按 id 区分（同 id 再排即替换），标题与正文随 Intent 带给接收器。 */
    private fun noticeBroadcast(ctx: Context, id: String, title: String, text: String): PendingIntent {
        val intent = Intent(ctx, ExpiryAlarmReceiver::class.java)
            .setAction(ACTION_NOTICE)
            .setData(android.net.Uri.fromParts("expiry", id, null))
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_TEXT, text)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, REQ_CODE_NOTICE, intent, flags)
    }

    /**
     * 弹到期提醒；标题与正文都为空白时跳过。
     */
    fun showExpiryNotification(title: String, text: String) {
        if (title.isBlank() && text.isBlank()) return
        val ctx = AndroidPlatform.appContext
        // On API 33 and above, posting needs the runtime POST_NOTIFICATIONS grant; without it this
        // notice is dropped, not queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                platformLog("ExpiryAlarms", "没有通知权限，跳过本条到期提醒")
                return
            }
        }
        ensureChannel()
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        // If no launch target resolves, the notification is still posted, just without a tap
        // action.
        pendingOpenApp(ctx)?.let { builder.setContentIntent(it) }
        runCatching {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, builder.build())
        }.onFailure { platformLog("ExpiryAlarms", "发通知失败：${it.message}") }
    }

    // 点击通知打开 App，并带上 nortafen://business 深链。
    private fun pendingOpenApp(ctx: Context): PendingIntent? {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            data = android.net.Uri.parse("nortafen://business")
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val resolved = runCatching {
            // Targets MainActivity explicitly; if resolveActivity finds nothing, or the call
            // throws, the launcher intent below is used instead.
            intent.setClassName(ctx.packageName, "com.nortafen.app.MainActivity")
            ctx.packageManager.resolveActivity(intent, 0)
        }.getOrNull()
        val launch = if (resolved != null) intent else run {
            // 兜底用 launch intent，补回深链
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
                data = android.net.Uri.parse("nortafen://business")
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
            } ?: return null
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return runCatching {
            PendingIntent.getActivity(ctx, 0, launch, flags)
        }.getOrNull()
    }

    private fun pendingBroadcast(ctx: Context): PendingIntent {
        // No action is set, which sends ExpiryAlarmReceiver down its due-check path.
        val intent = Intent(ctx, ExpiryAlarmReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, REQ_CODE_ALARM, intent, flags)
    }
}
