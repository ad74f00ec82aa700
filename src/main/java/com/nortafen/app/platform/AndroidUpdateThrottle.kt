/*
 * Rate-limits update checks by storing the last check time. Callers ask isDue and call markChecked
 * once a check has run.
 */
package com.nortafen.app.platform

/**
 * 更新检查节流：上次检查时间存进 [KeyValueStore]，距上次检查超过 24 小时才算到期。
 */
object AndroidUpdateThrottle {
    private const val PREFS = "update"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val DAY_MS = 24L * 60 * 60 * 1000   // 24 小时：距离上次检查未满此数跳过

    fun lastCheckMs(): Long = KeyValueStore.getLong(PREFS, KEY_LAST_CHECK, 0L)

    /**
     * The comparison is strict, so exactly 24 hours after the last mark is not yet due. With the 0
     * fallback, a check is due at once.
     */
    fun isDue(): Boolean = nowMillis() - lastCheckMs() > DAY_MS

    fun markChecked() = KeyValueStore.putLong(PREFS, KEY_LAST_CHECK, nowMillis())
}
