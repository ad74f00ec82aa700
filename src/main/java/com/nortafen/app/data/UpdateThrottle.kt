/*
 * Throttles automatic update checks. isDue compares the current time with the stored last-check
 * time, and markChecked records the current time.
 */
package com.nortafen.app.data

import com.nortafen.app.platform.KeyValueStore
import com.nortafen.app.platform.nowMillis

/**
 * 自动检查更新的节流：以 epoch 毫秒记下上次检查时间，按时间间隔（而非日历日）判定是否再查。
 */
object UpdateThrottle {
    private const val PREF = "update"
    private const val KEY_LAST_CHECK = "last_check_ms"
    /**
     * One day is 86,400,000 ms. A missing stored time reads as 0, so the check is due at once.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /** 距上次检查是否已超过 24h。 */
    fun isDue(): Boolean = nowMillis() - KeyValueStore.getLong(PREF, KEY_LAST_CHECK, 0L) > DAY_MS

    /** 记下此刻已检查，供下次 [isDue] 比较。 */
    fun markChecked() = KeyValueStore.putLong(PREF, KEY_LAST_CHECK, nowMillis())
}
