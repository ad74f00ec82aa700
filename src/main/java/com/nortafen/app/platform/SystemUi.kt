/*
 * Thin wrappers over Android system features, all using AndroidPlatform.appContext. They add
 * FLAG_ACTIVITY_NEW_TASK because they start activities from a non-activity context. Failures are
 * swallowed with runCatching, and where the user needs to know, they become a toast. Toasts and
 * exitApp are posted to a main-looper handler, so they can be called from any thread.
 */
package com.nortafen.app.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat

/**
 * 轻量原生能力：剪贴板、Toast、打开外链、分享、通知设置（需要 ApplicationContext）。
 */
object SystemUi {

    /**
     * Bound to the main looper, so posted blocks run on the UI thread whichever thread calls toast
     * or exitApp.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun copyToClipboard(text: String, label: String = "文本") {
        runCatching {
            val cm = AndroidPlatform.appContext.getSystemService(Context.CLIPBOARD_SERVICE)
                // Because runCatching is inline, this return leaves copyToClipboard silently and
                // shows no toast when the service is not a ClipboardManager.
                as? ClipboardManager ?: return
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
            toast("已复制$label")
        }
    }

    fun toast(message: String) {
        // Blank messages are dropped before anything is posted.
        if (message.isBlank()) return
        mainHandler.post {
            runCatching { Toast.makeText(AndroidPlatform.appContext, message, Toast.LENGTH_SHORT).show() }
        }
    }

    fun openExternal(url: String) {
        if (url.isBlank()) return
        val ctx = AndroidPlatform.appContext
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        val scheme = uri.scheme?.lowercase().orEmpty()
        // startActivity throws when no activity handles the intent, and that turns into false
        // here.
        val opened = runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        }.getOrDefault(false)
        if (opened) return
        // http(s) 不走 SENDTO 兜底，打不开则提示用户。
        if (scheme != "http" && scheme != "https") {
            // For other schemes, such as mailto:, SENDTO is the second attempt. The toast below
            // shows only if every attempt fails.
            val sent = runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_SENDTO, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                true
            }.getOrDefault(false)
            if (sent) return
        }
        toast("无法打开链接，请复制后在浏览器访问")
    }

    /** 系统分享面板，分享纯文本。 */
    fun shareText(text: String, subject: String? = null) {
        val ctx = AndroidPlatform.appContext
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            if (!subject.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // The chooser title is the subject, or a fixed default when the subject is null or blank.
        val chooser = Intent.createChooser(send, subject?.ifBlank { null } ?: "分享")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { ctx.startActivity(chooser) }
    }

    /** 系统通知总开关是否已打开。 */
    fun areNotificationsEnabled(): Boolean =
        runCatching { NotificationManagerCompat.from(AndroidPlatform.appContext).areNotificationsEnabled() }
            .getOrDefault(false)

    /** 直接跳到本应用的「通知」设置页（找不到就回退到应用信息页），手动开启通知权限用。 */
    fun openNotificationSettings() {
        val ctx = AndroidPlatform.appContext
        val pkg = ctx.packageName
        val candidates = listOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$pkg"),
            ),
        )
        // Tries the app's notification page first, then its details page. The first one that
        // starts ends the method, and the toast shows only if both throw.
        for (intent in candidates) {
            val opened = runCatching {
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }.getOrDefault(false)
            if (opened) return
        }
        toast("请在系统设置里找到本应用，手动开启通知")
    }

    /**
     * 退出整个应用：finish 当前 Activity 所在任务里的全部界面。
     */
    fun exitApp() {
        mainHandler.post {
            // Does nothing when no current activity is set.
            runCatching { (AndroidPlatform.currentActivity)?.finishAffinity() }
        }
    }
}
