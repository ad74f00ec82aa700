/*
 * Runs the process-wide startup in order: it initialises AndroidPlatform, sets up the expiry
 * notification channel and the daily check, and wires the data-synced hook to rebuild reminders.
 * It then registers for push, logging any failure.
 */
package com.nortafen.app

import android.app.Application
import android.util.Log
import com.nortafen.app.data.ExpiryReminder
import com.nortafen.app.platform.AndroidPlatform
import com.nortafen.app.platform.ExpiryAlarms
import com.nortafen.app.platform.PushBridge

class NortafenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 初始化本平台能力
        AndroidPlatform.init(this)
        // 到期提醒：建通道 + 登记每日巡检
        runCatching { ExpiryAlarms.ensureChannel() }
        // Each step has its own runCatching, so a failure creating the channel does not skip
        // scheduling.
        runCatching { ExpiryAlarms.scheduleDailyCheck() }
        // 到期数据写入后，按档重排本地提醒
        ExpiryReminder.onDataSynced = { ExpiryAlarms.replaceScheduled(ExpiryReminder.buildSchedule()) }

        // 推送注册，失败只记日志。
        runCatching {
            // A failure only logs a warning and is not rethrown, so app startup continues.
            PushBridge.register(
                appKey = "YOUR_APP_ID",
                appSecret = "YOUR_CLIENT_SECRET",
            )
        }.onFailure { Log.w("PushBridge", "推送注册异常：${it.message}") }
    }
}
