/*
 * Handles both broadcasts that ExpiryAlarms schedules. An ACTION_NOTICE intent carries one
 * prepared notice whose title and text are shown directly. Any other intent, including the
 * action-less daily alarm, runs ExpiryReminder.notifyIfDue.
 */
package com.nortafen.app.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.nortafen.app.data.ExpiryReminder

/**
 * 到期提醒闹钟接收器：每日检查到期项；按档排的单条提醒直接弹出。
 * 接收由 ExpiryAlarms 排的 PendingIntent。
 */
class ExpiryAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: Intent?) {
        if (intent?.action == ExpiryAlarms.ACTION_NOTICE) {
            runCatching {
                ExpiryAlarms.showExpiryNotification(
                    intent.getStringExtra(ExpiryAlarms.EXTRA_TITLE).orEmpty(),
                    intent.getStringExtra(ExpiryAlarms.EXTRA_TEXT).orEmpty(),
                )
            }.onFailure { platformLog("ExpiryAlarms", "到期提醒失败：${it.message}") }
            return
        }
        // Both paths catch and log failures, so no exception escapes onReceive.
        runCatching { ExpiryReminder.notifyIfDue() }
            .onFailure { platformLog("ExpiryAlarms", "到期检查失败：${it.message}") }
    }
}
