/*
 * Keeps a small JSON cache in KeyValueStore of businesses due within 45 days and turns it into
 * notifications. syncFrom must run first to write that cache. notifyIfDue and buildSchedule read
 * only the cache, through readItems. notifyIfDue shows at most one immediate notice per ISO day,
 * guarded by the last_notified key. buildSchedule expands each item into future 09:00 notices, one
 * per lead tier. tierText supplies the message body for both.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.ExpiryAlarms
import com.nortafen.app.platform.KeyValueStore
import com.nortafen.app.platform.ScheduledNotice
import com.nortafen.app.platform.epochDayToIsoDate
import com.nortafen.app.platform.isoDateStartMillis
import com.nortafen.app.platform.nowMillis
import com.nortafen.app.platform.platformLog
import com.nortafen.app.platform.todayEpochDay
import com.nortafen.app.platform.todayIsoDate

/**
 * 到期提醒：把临近到期的单位名和剩余天数缓存到本地 KV，
 * 据此推送当日到期通知（同日只推一次），并生成系统定时提醒列表。
 * 剩余超过 45 天的单位不提醒。
 */
object ExpiryReminder {
    private const val PREF = "expiry_reminder"
    private const val KEY_ITEMS = "items"
    private const val KEY_LAST_NOTIFIED = "last_notified"
    private const val NOTIFY_HOUR = 9

    /** 把 45 天内到期的单位名和剩余天数写入本地 KV，并触发 [onDataSynced]。 */
    fun syncFrom(ws: Workspace?) {
        val arr = JSONArray()
        ws?.businesses?.forEach { u ->
            val d = u.daysToExpire ?: return@forEach
            // Businesses with no daysToExpire are skipped. Overdue ones have negative days and
            // still pass the 45-day bound.
            if (d <= 45) arr.put(JSONObject().put("n", u.displayName).put("d", d))
        }
        KeyValueStore.putString(PREF, KEY_ITEMS, arr.toString())
        // 回调异常只记日志
        runCatching { onDataSynced?.invoke() }.onFailure { platformLog("ExpiryReminder", "onDataSynced 回调异常：${it.message}") }
    }

    fun readItems(): List<Pair<String, Int>> {
        val s = KeyValueStore.getString(PREF, KEY_ITEMS)
        if (s.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(s)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val n = o.optString("n")
                // Int.MIN_VALUE marks a missing or non-numeric day count. Such entries, and
                // entries with blank names, are dropped. A cache string that cannot be parsed
                // yields an empty list.
                val d = o.optInt("d", Int.MIN_VALUE)
                if (n.isBlank() || d == Int.MIN_VALUE) null else n to d
            }
        }.getOrElse { emptyList() }
    }

    /**
     * 取剩余天数最少的单位推一条到期通知，本机每天最多一条（按 ISO 日期防重）。
     * 通知失败时静默忽略，文案即 [tierText]。
     */
    fun notifyIfDue() {
        val items = readItems().ifEmpty { return }
        val worst = items.minByOrNull { it.second } ?: return
        val text = tierText(worst.second) ?: return
        val key = todayIsoDate()
        if (KeyValueStore.getString(PREF, KEY_LAST_NOTIFIED) == key) return

        val title = if (worst.second < 0) "${worst.first} 已到期" else "${worst.first} 还有 ${worst.second} 天到期"
        runCatching {
            ExpiryAlarms.ensureChannel()
            ExpiryAlarms.showExpiryNotification(title, text)
        }
        // The daily marker is written even when showing the notification threw, so a failed day is
        // not retried.
        KeyValueStore.putString(PREF, KEY_LAST_NOTIFIED, key)
    }

    // ===== 系统定时提醒 =====

    /** 提前提醒的档位（剩余天数）。 */
    private val LEAD_DAYS = intArrayOf(30, 15, 7, 3, 1, 0)

    /** 按剩余天数返回提醒文案；超过 45 天返回 null。 */
    fun tierText(days: Int): String? = when {
        days > 45 -> null
        days >= 31 -> "有效期还有 $days 天，可以提前安排续费，也可以先告诉我们是否继续使用。"
        days >= 16 -> "建议现在安排续费；如需调整规格或续期时长，可联系客服。"
        days >= 8 -> "为避免服务中断，请在到期前完成续费；不确定要不要继续也可以直接告诉我们。"
        days >= 2 -> "为避免服务中断，请在到期前完成续费。"
        days == 1 -> "即将到期，建议立即办理续费，避免服务中断。"
        days == 0 -> "今天到期，建议立即办理续费，避免服务中断。"
        else -> "已到期 ${-days} 天，续费后有效期自动顺延。"
    }

    /**
     * 把每个到期单位的各档提醒展开成带触发时间的列表，按触发时间排序。
     * 触发时间为对应日期的 09:00。
     */
    fun buildSchedule(nowMs: Long = nowMillis()): List<ScheduledNotice> {
        val items = readItems().ifEmpty { return emptyList() }
        val todayEpochDay = todayEpochDay()
        val out = ArrayList<ScheduledNotice>()
        for ((name, d) in items) {
            if (d < 0) {
                // 已逾期档固定放次日 09:00
                val t = slotMillis(todayEpochDay + 1)
                val text = tierText(d) ?: continue
                // Overdue items share one fixed id per name and are scheduled only if tomorrow's
                // 09:00 is still after nowMs.
                if (t > nowMs) out += ScheduledNotice("expiry:$name:overdue", t, "$name 已到期", text)
                continue
            }
            for (L in LEAD_DAYS) {
                if (L >= d) continue  // 该档位的日期已是今天或已过去
                // Example: with d = 10, the 30 and 15 tiers are skipped, and 7, 3, 1 and 0 fire at
                // today +3, +7, +9 and +10 days. An item with d = 0 skips every tier and gets no
                // scheduled notice.
                val t = slotMillis(todayEpochDay + (d - L))
                if (t <= nowMs) continue
                val text = tierText(L) ?: continue
                val title = if (L == 0) "$name 今天到期" else "$name 还有 $L 天到期"
                out += ScheduledNotice("expiry:$name:$L", t, title, text)
            }
        }
        // Notices come out in ascending trigger time, across all businesses.
        return out.sortedBy { it.triggerAtMillis }
    }

    /**
     * Adds NOTIFY_HOUR hours to the start of the day. When the date cannot be resolved, the result
     * is 0, which fails the later-than-now checks for any positive nowMs.
     */
    private fun slotMillis(epochDay: Long): Long =
        isoDateStartMillis(epochDayToIsoDate(epochDay))?.plus(NOTIFY_HOUR * 60L * 60_000L) ?: 0L

    /** 到期数据写入后触发的回调。 */
    var onDataSynced: (() -> Unit)? = null
}
