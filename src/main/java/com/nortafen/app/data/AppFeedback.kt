/*
 * Sends app feedback as a row in the xuqiu table through a GraphQL insert, reads back the
 * signed-in account's own feedback rows, and turns their fields into user-facing text. submit
 * trims the input, maps the kind label to a code and appends an environment note after a fixed
 * separator. displayDetail and displayTitle later strip that separator and TITLE_PREFIX again, so
 * both strings must stay identical between writing and reading. The status helpers remap a few
 * statuses for the user's view and hand every other value to DemandStatus.
 */
package com.nortafen.app.data

import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import com.nortafen.app.platform.AppInfo
import com.nortafen.app.platform.nowIsoInstant
import com.nortafen.app.ui.theme.Brand

/**
 * APP 建议提交：写入 xuqiu 表，运营侧"APP建议"筛选靠
 * `ud_laiyuanbiaoqian_3e694b == "APP建议"`：
 *   - xuqiumingcheng          `【APP建议】`+前40字
 *   - feedback_kind_code      功能建议 / 体验问题 / 功能异常 / 内容纠错 / 其他 对应的代码
 *   - xuqiumiaoshu            详情 + 提交环境（app 版本 / 平台 / 登录态，便于运营定位）
 *   - ud_laiyuanbiaoqian_3e694b "APP建议"
 *   - lianxiren / dianhua     联系人 / 电话（选填，可为空）
 *   - demand_status_code      初始 "NEW"
 *   - ud_shichangzhanshi_4609ab 固定 false
 *   - status_updated_at       当前 ISO
 *   - account_account         已登录时写入
 */
object AppFeedback {

    /**
     * SOURCE is both written by submit and interpolated into the filter in mine, so changing it
     * hides rows submitted earlier from mine.
     */
    const val SOURCE = "APP建议"
    const val TITLE_PREFIX = "【$SOURCE】"
    const val TITLE_MAX = 40
    const val DESC_MIN = 10
    const val DESC_MAX = 1000

    /** 可选类型展示文案；未知类型按最后一项提交 */
    val KINDS: List<String> = listOf("功能建议", "体验问题", "功能异常", "内容纠错", "其他")

    /** 类型文案 → feedback_kind_code 库值 */
    private val KIND_CODES: Map<String, String> = mapOf(
        "功能建议" to "FUNCTION_SUGGESTION",
        "体验问题" to "UX_ISSUE",
        "功能异常" to "MALFUNCTION",
        "内容纠错" to "CONTENT_FIX",
        "其他" to "OTHER",
    )

    /** 提交一条 APP 建议，返回新行 id。 */
    suspend fun submit(
        kind: String,
        title: String,
        detail: String,
        person: String = "",
        phone: String = "",
    ): Long {
        // The title is cut to 40 characters before the prefix is added: a 50-character title keeps
        // its first 40, and the prefix is added on top of those 40.
        val t = title.trim().take(TITLE_MAX)
        val det = detail.trim()
        val obj = JSONObject()
            .put("xuqiumingcheng", TITLE_PREFIX + t)
            .put("xuqiumiaoshu", det + "\n\n— 提交环境 —\n" + envNote())
            .put("feedback_kind_code", KIND_CODES[kind] ?: KIND_CODES.getValue(KINDS.last()))
            .put("ud_laiyuanbiaoqian_3e694b", SOURCE)
            .put("lianxiren", person.trim())
            .put("dianhua", phone.trim())
            .put("demand_status_code", "NEW")
            .put("ud_shichangzhanshi_4609ab", false)
            .put("status_updated_at", nowIsoInstant())
        // The account column is only set when an account id exists, matching the auth flag passed
        // to the call below.
        Session.accountId()?.let { obj.put("account_account", it) }
        val data = Gql.call(
            "mutation(\$obj: xuqiu_insert_input!) { insert_xuqiu_one(object: \$obj) { id } }",
            mapOf("obj" to obj),
            auth = Session.isLoggedIn(),
        )
        return Json.long(data.optJSONObject("insert_xuqiu_one"), "id")
    }

    /** 当前登录用户自己的 APP 建议；未登录返回空列表。 */
    suspend fun mine(limit: Int = 20): List<Demand> {
        // Without an account id there is nothing to filter on, so no query is sent.
        val aid = Session.accountId() ?: return emptyList()
        val data = Gql.call(
            """query(${'$'}aid: bigint!, ${'$'}lim: Int!) {
            rows: xuqiu(where: { _and: [
                { account_account: { _eq: ${'$'}aid } },
                { ud_laiyuanbiaoqian_3e694b: { _eq: "$SOURCE" } }
            ] }, order_by: { id: desc }, limit: ${'$'}lim) {
                id created_at xuqiumingcheng xuqiumiaoshu
                ud_xuqiufenleibiaoqian_ba9f04 demand_status_code
            }
        }""",
            mapOf("aid" to aid, "lim" to limit),
        )
        // A missing rows array gives an empty list, and null elements are skipped rather than
        // failing the whole list.
        val arr = data.optJSONArray("rows") ?: return emptyList()
        val list = ArrayList<Demand>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(Demand.from(o))
        }
        return list
    }

    /** 抽出「问题描述」（剥掉提交环境附注），展示用。 */
    fun displayDetail(desc: String): String {
        // substringBefore returns the whole string when the separator is absent, so rows without
        // the note are shown whole, trimmed.
        return desc.substringBefore("\n\n— 提交环境 —\n").trim()
    }

    /** 抽出「主题」（剥掉【APP建议】前缀），展示用。 */
    fun displayTitle(d: Demand): String {
        val t = d.displayTitle.removePrefix(TITLE_PREFIX)
        // A title that is blank after the prefix is removed falls back to the id, e.g. id 42 gives
        // "建议 #42".
        return t.ifBlank { "建议 #${d.id}" }
    }

    /** 状态在用户视角的展示文案：已完成 → 已采纳；处理中 → 处理中；新需求 / 空 → 已提交。 */
    fun statusLabel(raw: String?): String = when (DemandStatus.normalize(raw)) {
        "已完成" -> "已采纳"
        "新需求", "" -> "已提交"
        "待公开", "选标中", "投标中", "待支付", "服务中" -> "处理中"
        else -> DemandStatus.label(raw)
    }

    /**
     * Only the completed and new/empty statuses get their own colours; the in-progress statuses
     * that statusLabel merges keep DemandStatus colours.
     */
    fun statusColor(raw: String?): Color = when (DemandStatus.normalize(raw)) {
        "已完成" -> Brand.green
        "新需求", "" -> Brand.blue
        else -> DemandStatus.color(raw)
    }

    /** 提交环境附注：app 版本 / 平台 / 登录态（帮运营定位问题）。 */
    private fun envNote(): String {
        val v = AppInfo.versionName.ifBlank { "-" }
        // The build number is appended only when positive, e.g. version "1.2" with build 7 gives
        // "App v1.2（7）", and a blank version gives "App v-".
        val b = AppInfo.buildNumber.takeIf { it > 0 }?.let { "（$it）" } ?: ""
        // If reading platformName throws, the platform part becomes empty and the blank filter
        // below drops it.
        val platform = runCatching { AppInfo.platformName }.getOrNull().orEmpty()
        val login = if (Session.isLoggedIn()) "已登录" else "未登录"
        // Blank parts are dropped before joining, so a failed platform lookup yields e.g. "App
        // v1.2（7） · 已登录".
        return listOf("App v$v$b", platform, login).filter { it.isNotBlank() }.joinToString(" · ")
    }
}
