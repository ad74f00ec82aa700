/*
 * Maps nortafen: URIs to in-app route strings and holds the latest route as Compose state for the
 * UI to act on. dispatch runs parse and, only on success, records the raw URI and sets
 * pendingRoute; a failed parse leaves both untouched. The caller navigates when pendingRoute
 * becomes non-null and then calls consume, so the same link does not navigate twice. parse strips
 * the scheme, splits the path from the query, and picks the route from the first path segment.
 * Only the join branch reads the query, decoding its values through decodeUriComponent.
 */
package com.nortafen.app.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 深链调度器：解析 nortafen://<host>/<p1>... 或 nortafen://<path>?<query>
 * → 把"要前往的导航目标"写进 pendingRoute，供调用方消费。
 *
 * 支持的形式：
 * - nortafen://service/{id} / nortafen://checkout/{orderId}/{serviceId}
 * - nortafen://order/{orderId}
 * - nortafen://business/{id}
 * - nortafen://demand/{id} / nortafen://contract/{id} / nortafen://cert/{id}
 * - nortafen://project/{id} / nortafen://workspace/{projectId} / nortafen://task-create/{projectId}
 * - nortafen://task-detail/{taskId} / nortafen://version-detail/{projectId}/{version}
 * - nortafen://advisor/{id} — 顾问详情
 * - nortafen://join?pid=xxx&pwd=xxx&name=xxx
 * 以及 home/dev/staff/market/apps/profile/login/realname 等根页。
 *
 * 解析失败/未识别：dispatch 返回 false，不改 pendingRoute。
 */
object DeepLinks {
    /** 待消费的导航目标。为 null 表示无待处理。 */
    var pendingRoute: String? by mutableStateOf<String?>(null)
        /**
         * Backed by mutableStateOf, so composables that read pendingRoute recompose when dispatch
         * writes it; only this object can assign it.
         */
        private set

    /** 上次成功解析的原始 URI。 */
    var lastRawUri: String? = null
        private set

    /**
     * Returns true only when parse produced a route; null or blank input returns false without
     * logging.
     */
    fun dispatch(raw: String?): Boolean {
        val parsed = parse(raw)
        if (parsed == null) {
            if (!raw.isNullOrBlank()) {
                platformLog("DeepLinks", "无法识别的深链接：$raw")
            }
            return false
        }
        // lastRawUri changes only on success, so it keeps the last recognised link even after
        // later failures.
        lastRawUri = raw
        pendingRoute = parsed
        platformLog("DeepLinks", "$parsed")
        return true
    }

    /** 消费后清空，避免重复触发导航。 */
    fun consume() {
        pendingRoute = null
    }

    /**
     * 把 nortafen:// URI 转成 App 内 nav id。
     * 返回 null 表示无法映射 → 调用方应忽略。
     */
    fun parse(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val s = raw.substringAfter("nortafen://", "")
            .ifBlank { raw.substringAfter("nortafen:", "") }
            .removePrefix("//")
            .trimStart('/')
        if (s.isBlank()) return null

        // 拆 host + query
        val question = s.indexOf('?')
        // Everything after the first '?' is the query; "join?pid=1" gives path "join" and query
        // "pid=1".
        val path = if (question >= 0) s.substring(0, question) else s
        val query = if (question >= 0) s.substring(question + 1) else ""

        // Blank pieces are dropped, so doubled or trailing slashes such as "order//9/" still give
        // [order, 9].
        val segs = path.split('/').filter { it.isNotBlank() }
        // Host matching is case-sensitive; "Service/3" falls to the else branch and returns null.
        val host = segs.firstOrNull().orEmpty()

        // 子页：service / checkout / order / business / demand / contract / cert /
        // project / workspace / task-create / task-detail / version-detail / advisor
        when (host) {
            "service" -> {
                // Segments beyond the ones used are ignored: "service/3/extra" maps to
                // "service/3".
                if (segs.size >= 2) return "service/${segs[1]}"
                return null
            }
            "checkout" -> {
                // Needs both ids; "checkout/77" alone returns null.
                if (segs.size >= 3) return "checkout/${segs[1]}/${segs[2]}"
                return null
            }
            "order" -> {
                if (segs.size >= 2) return "order/${segs[1]}"
                return null
            }
            "business" -> {
                if (segs.size >= 2) return "business/${segs[1]}"
                // 无 id：业务列表页（到期提醒通知点开即此页）
                return "business"
            }
            "demand" -> {
                if (segs.size >= 2) return "demand/${segs[1]}"
                return null
            }
            "contract" -> {
                if (segs.size >= 2) return "contract/${segs[1]}"
                return null
            }
            "cert" -> {
                if (segs.size >= 2) return "cert/${segs[1]}"
                return null
            }
            "project" -> {
                if (segs.size >= 2) return "project/${segs[1]}"
                return null
            }
            "workspace" -> {
                if (segs.size >= 2) return "workspace/${segs[1]}"
                return null
            }
            "task-create" -> {
                if (segs.size >= 2) return "task-create/${segs[1]}"
                return null
            }
            "task-detail" -> {
                if (segs.size >= 2) return "task-detail/${segs[1]}"
                return null
            }
            "version-detail" -> {
                if (segs.size >= 3) return "version-detail/${segs[1]}/${segs[2]}"
                return null
            }
            "advisor" -> {
                if (segs.size >= 2) return "advisor/${segs[1]}"
                return null
            }
            "join" -> {
                // join always yields a route, even with no query: missing or blank values become
                // empty strings, giving "join?pid=&pwd=&name=".
                val p = parseQ(query, "pid").orEmpty()
                val c = parseQ(query, "pwd").orEmpty()
                val n = parseQ(query, "name").orEmpty()
                return "join?pid=" + p + "&pwd=" + c + "&name=" + n
            }
            else -> {
                // 根页 / 列表页
                val known = setOf(
                    "home", "dev", "ai", "staff", "market", "apps", "orders",
                    "profile", "profile-detail", "company-profile", "settings", "login"
                )
                // A host in this set maps to itself unchanged.
                if (host in known) return host

                // 认证别名
                if (host == "realname-verify" || host == "realname" || host == "verify") {
                    return "realname-verify"
                }

                // 列表页别名
                if (host == "projects") return "projects"
                if (host == "ai-chat") return "ai-chat"
                if (host == "patent-fee") return "patent-fee"
                if (host == "advisors") return "advisors"
                if (host == "cases") return "cases"
                if (host == "solutions") return "solutions"
                if (host == "messages") return "messages"
                if (host == "demand-post") return "demand-post"
                if (host == "demands") return "demands"
                if (host == "contracts") return "contracts"
                if (host == "certs") return "certs"
                if (host == "tasks") return "tasks"

                // 搜索
                if (host == "search") return "search"

                // 合规页
                if (host == "privacy") return "legal/privacy"
                if (host == "agreement") return "legal/agreement"

                // 注销申请
                if (host == "deletion") return "account/deletion"

                // Any host not matched above ends here, which makes dispatch return false.
                return null
            }
        }
    }

    // 取 query 中首个匹配 key 的值，解码后为空白则返回 null
    private fun parseQ(query: String, key: String): String? {
        // Pairs without '=' give an empty key and are skipped; the value is everything after the
        // first '=', so "a=b=c" yields "b=c" for key a.
        val list = query.split('&').mapNotNull {
            if (it.substringBefore('=', "") == key) it.substringAfter('=', "") else null
        }
        // Only the first match counts: "pid=1&pid=2" gives "1". Decoding happens before the blank
        // check, so "pid=+" decodes to a space and returns null.
        val raw = list.firstOrNull()?.let { decodeUriComponent(it) } ?: return null
        return raw.ifBlank { null }
    }

}
