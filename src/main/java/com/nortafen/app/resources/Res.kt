package com.nortafen.app.resources

import com.nortafen.app.platform.AndroidPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打包资源的读取入口（路径形如 `files/brand_mark.png`）。
 *
 * 文件随应用放在 assets 下同名路径（src/main/assets/files/...），经 application context 读出。
 * 找不到时抛异常，由调用方兜底。
 */
object Res {
    suspend fun readBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        AndroidPlatform.appContext.assets.open(path).use { it.readBytes() }
    }
}
