/*
 * Keeps the process-wide application Context and tracks which Activity is in the foreground. init
 * runs once: it stores the application context, fills AppInfo from the package manager, and
 * registers ActivityTracker when the stored context is an Application. After that, the tracker's
 * lifecycle callbacks set and clear currentActivity. appContext throws until init has run, so init
 * must come before anything reads it. The fields are volatile so that other threads see values
 * written on the main thread.
 */
package com.nortafen.app.platform

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Android 平台入口：持有 application context 与当前前台 Activity。
 *
 * 必须在 **Application.onCreate** 调用 [init]（先于任何 UI/服务代码）。
 * 同时把自己注册为 `ActivityLifecycleCallbacks`，在 onResume 记录当前 Activity、onPause/onDestroy 清除。
 *
 * 初始化时读 PackageManager：版本号 → [com.nortafen.app.platform.AppInfo]。
 */
object AndroidPlatform {

    /**
     * Written only inside the synchronized init and read by appContext without a lock, so volatile
     * is what makes the write visible to those readers.
     */
    @Volatile
    private var contextRef: Context? = null

    /**
     * Once this is true, later init calls return at once and the first context passed in stays in
     * place.
     */
    @Volatile
    private var initialized = false

    /** 当前前台 Activity（后台/无 UI 时为 null）。 */
    @Volatile
    var currentActivity: Activity? = null
        private set

    /** 取 application context；未调用 [init] 时抛 IllegalStateException。 */
    internal val appContext: Context
        get() = contextRef ?: error(
            "AndroidPlatform.init(context) 未调用 —— 请在 Application.onCreate 里初始化",
        )

    /** Application.onCreate 必调用。重复调用安全（首次生效；applicationContext 防 Activity 泄漏）。 */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        // If applicationContext is null, the given context is stored instead.
        contextRef = context.applicationContext ?: context
        initialized = true

        // The non-null assertion cannot fail because contextRef was assigned just above. AppInfo
        // is filled before lifecycle tracking starts.
        fillAppInfo(contextRef!!)

        // 跟踪当前前台 Activity。
        (contextRef as? Application)?.registerActivityLifecycleCallbacks(ActivityTracker)
    }

    /**
     * Any failure is logged and swallowed, so AppInfo keeps its defaults: versionName "",
     * buildNumber 0, and platformName left uninitialized.
     */
    private fun fillAppInfo(ctx: Context) {
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // On API 28 and up the long version code is read; older releases only offer the int
            // versionCode, which is widened.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
            AppInfo.initAppInfo(
                versionName = pi.versionName ?: "",
                buildNumber = code,
                platformName = "Android",
                supportsInAppUpdate = true,
            )
        }.onFailure {
            platformLog("AndroidPlatform", "读取版本信息失败：${it.message}")
        }
    }

    private object ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            // The identity check clears the field only when the recorded Activity is the one being
            // paused. A late callback from an earlier Activity therefore cannot wipe out the one
            // resumed after it.
            if (currentActivity === activity) currentActivity = null
        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity === activity) currentActivity = null
        }
    }
}

/** 平台日志：写 logcat。 */
fun platformLog(tag: String, msg: String) {
    Log.i(tag, msg)
}
