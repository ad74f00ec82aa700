/*
 * Holds version and platform facts behind private setters, so initAppInfo is the single way to
 * write them.
 */
package com.nortafen.app.platform

/**
 * 当前进程的应用信息。由平台 `init` 一次性注入。
 *
 * - Android：AndroidPlatform 读 PackageManager（包版本号）
 *
 * 业务层直接读取这里的字段即可。
 */
object AppInfo {
    var versionName: String = ""
        private set
    var buildNumber: Long = 0L
        private set
    /**
     * Because this is lateinit, reading platformName before initAppInfo throws
     * UninitializedPropertyAccessException.
     */
    lateinit var platformName: String
        private set
    /** 当前平台是否支持应用内自升级流程。 */
    var supportsInAppUpdate: Boolean = false
        private set

    fun initAppInfo(
        versionName: String,
        buildNumber: Long,
        platformName: String,
        supportsInAppUpdate: Boolean,
    ) {
        this.versionName = versionName
        this.buildNumber = buildNumber
        this.platformName = platformName
        this.supportsInAppUpdate = supportsInAppUpdate
    }
}
