package com.nortafen.app.platform

import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 后端给出的新版本：版本名/号、安装包地址、更新说明（逐行）、包大小（未知为 0）、是否强制。 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val changelog: List<String>,
    val sizeBytes: Long,
    val force: Boolean,
)

/**
 * 应用内更新：向后端取最新版本并与 [AppInfo] 比较 → 下载安装包到缓存目录 → 唤起系统安装。
 */
object AppUpdater {
    private const val VERSION_URL = "https://www.service.example/app/version"
    /** 安装包下载上限。 */
    private const val MAX_APK_BYTES = 256 * 1024 * 1024

    /** 后端版本号比当前大时返回 [UpdateInfo]，否则 null；请求失败或应答不成功时抛出。 */
    suspend fun check(): UpdateInfo? {
        val resp = Http.get(VERSION_URL, mapOf("Accept" to "application/json"))
        if (!resp.isSuccessful) error("检查更新失败（HTTP ${resp.code}）")
        val j = JSONObject(resp.body)
        if (!j.optBoolean("ok", false)) error(j.optString("msg").ifBlank { "检查更新失败，请稍后重试" })
        val code = j.optLong("versionCode", 0L)
        val url = j.optString("url")
        if (code <= AppInfo.buildNumber || url.isBlank()) return null
        return UpdateInfo(
            versionName = j.optString("versionName"),
            versionCode = code,
            url = url,
            changelog = j.optString("notes").lines().map { it.trim() }.filter { it.isNotEmpty() },
            sizeBytes = j.optLong("sizeBytes", 0L),
            force = j.optBoolean("force", false),
        )
    }

    /** 经 [Http.getBytes] 下载安装包并存入缓存目录；完成时报 100%。 */
    suspend fun download(info: UpdateInfo, onProgress: (Int) -> Unit): Boolean {
        val bytes = Http.getBytes(info.url, maxBytes = MAX_APK_BYTES)
        if (bytes.isEmpty()) return false
        withContext(Dispatchers.IO) {
            apkFile().apply { parentFile?.mkdirs() }.writeBytes(bytes)
        }
        onProgress(100)
        return true
    }

    /** 唤起系统安装已下载的安装包；没有安装包或无法唤起时 false。 */
    fun install(): Boolean {
        val file = apkFile()
        if (!file.isFile) return false
        val ctx = AndroidPlatform.appContext
        return runCatching {
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(intent)
            true
        }.onFailure { platformLog("AppUpdater", "唤起安装失败：${it.message}") }.getOrDefault(false)
    }

    private fun apkFile(): File = File(File(AndroidPlatform.appContext.cacheDir, "update"), "update.apk")
}
