/*
 * Keeps one flag that controls whether the service floating button is shown, exposed as a
 * read-only StateFlow that starts true. refresh reads the first row of ud_xitongshezhi_f24d13
 * without auth and skips the request if a successful load happened under 60 s ago, unless forced.
 * Only a successful read updates the flag and the load time, so a failure is retried on the next
 * call. preview sets the flag directly and leaves the load time untouched.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.nowMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * APP 全局设置拉取器：从 `ud_xitongshezhi_f24d13` 首行读取是否显示服务浮窗
 * （`ud_xianshifuwuxuanfuan` 字段）。
 *
 * 设计：
 *   - 60s TTL 内 skip 避免抖
 *   - 查询失败 → 保持上一次已知值不变（初始 true）
 */
object AppSettings {
    private val _serviceFabVisible = MutableStateFlow(true)
    val serviceFabVisible: StateFlow<Boolean> = _serviceFabVisible.asStateFlow()

    /**
     * 0 means no successful load yet, which always lets the next refresh through.
     */
    private var lastLoadedAt: Long = 0L

    /**
     * 拉一次 `ud_xitongshezhi_f24d13[0]`，更新 [serviceFabVisible]。
     * @param force true 忽略 60s TTL 强制拉
     */
    suspend fun refresh(force: Boolean = false) {
        // E.g. after a load at 100_000 ms, a call at 150_000 ms sees 50_000 < 60_000 and returns.
        if (!force && lastLoadedAt > 0L && nowMillis() - lastLoadedAt < 60_000L) return
        val visible = try {
            val data = Gql.call(
                """
        query {
            rows: ud_xitongshezhi_f24d13(limit: 1) {
                id ud_xianshifuwuxuanfuan
            }
        }
    """,
                emptyMap(),
                auth = false,
            )
            val arr = data.optJSONArray("rows")
            // An empty table gives a null row, which parseVisible turns into true.
            val row = if (arr != null && arr.length() > 0) arr.optJSONObject(0) else null
            parseVisible(row)
        } catch (_: Throwable) {
            // 网络 / schema 异常时保持上一次已知值不变
            null
        }
        // visible is null only when the request threw, so the last known value and timestamp stay
        // as they were.
        if (visible != null) {
            _serviceFabVisible.value = visible
            lastLoadedAt = nowMillis()
        }
    }

    /**
     * 解析单行字段 → 是否显示浮窗（null / 缺字段兜底 true）
     */
    internal fun parseVisible(row: JSONObject?): Boolean {
        // An explicit JSON null counts as missing; otherwise optBoolean accepts booleans or
        // "true"/"false" strings and defaults to true for anything else.
        if (row == null || row.isNull("ud_xianshifuwuxuanfuan")) return true
        return row.optBoolean("ud_xianshifuwuxuanfuan", true)
    }

    /** 直接覆盖当前状态（不走网络） */
    internal fun preview(visible: Boolean) {
        _serviceFabVisible.value = visible
    }
}
