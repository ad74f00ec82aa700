/*
 * Models an advisor record and builds it from a JSONObject through from, which reads each field
 * with the Json helpers, trims strings and fills in a default name when the name is blank. Nested
 * objects supply the industry name and the avatar, QR and WeCom image URLs, and each falls back to
 * "" when absent. The other properties are getters derived from stored strings on every read, so
 * they never go stale but do repeat their work.
 */
package com.nortafen.app.data

import com.nortafen.app.data.Json.dblOrNull
import com.nortafen.app.data.Json.long
import com.nortafen.app.data.Json.str
import com.nortafen.app.data.Json.strOrNull
import org.json.JSONObject

/** A senior advisor (service provider). */
data class Advisor(
    val id: Long,
    val name: String,
    val zhiwei: String = "",
    val gongsi: String = "",
    /** See [tel] for the dialable form. */
    val phone: String = "",
    val email: String = "",
    val weixin: String = "",
    val expert: String = "",
    /** 行业 (ud_xingye_418d9a.hangyemingcheng). */
    val hangye: String = "",
    /** 个人简介 as plain text (gerenjianjie). */
    val jianjie: String = "",
    /** 图文简介 — HTML with text and <img> (tuwenjianjie). */
    val tuwen: String = "",
    /** ud_songshufen_a464d1. */
    val score: Int? = null,
    /** 好评率 (ud_haopinlu_3675e3). */
    val good: Int? = null,
    /** 历史成交 (ud_lishichengjiao_0496ad). */
    val deals: Long? = null,
    val recommend: Boolean = false,
    val avatar: String = "",
    val qr: String = "",
    /** 企业微信 (ud_qiyeweixin_dfb17f). */
    val wecom: String = "",
) {
    /** Avatar initial — first character of the name. */
    val initial: String get() = name.trim().take(1).ifBlank { "顾" }

    /** First dialable number, digits only, "" if the record has none. */
    val tel: String get() = AdvisorText.splitPhone(phone).firstOrNull()
        ?.filter { it.isDigit() || it == '+' }.orEmpty()

    /**
     * Both getters re-run AdvisorText over tuwen on each access, so cache the result if a caller
     * reads them repeatedly.
     */
    val tuwenImages: List<String> get() = AdvisorText.imgSources(tuwen)
    val tuwenText: String get() = AdvisorText.plain(tuwen)

    companion object {
        // Numeric fields are read as doubles and truncated by toInt/toLong, so a score of 4.9
        // becomes 4, and a missing value stays null. recommend is true if either of the two
        // boolean keys is true.
        fun from(o: JSONObject): Advisor {
            // optJSONObject gives null when the key is absent, so hangye becomes "" instead of
            // throwing.
            val xy = o.optJSONObject("ud_xingye_418d9a")
            return Advisor(
                id = o.long("id"),
                name = o.str("name").trim().ifBlank { "服务顾问" },
                zhiwei = o.str("zhiwei").trim(),
                gongsi = o.str("gongsi").trim(),
                phone = o.str("phone").trim(),
                email = o.str("email").trim(),
                weixin = o.str("weixin").trim(),
                expert = o.str("expert_type").trim(),
                hangye = xy?.str("hangyemingcheng")?.trim().orEmpty(),
                jianjie = HtmlText.plain(o.str("gerenjianjie")),
                tuwen = o.str("tuwenjianjie").trim(),
                score = o.dblOrNull("ud_songshufen_a464d1")?.toInt(),
                good = o.dblOrNull("ud_haopinlu_3675e3")?.toInt(),
                deals = o.dblOrNull("ud_lishichengjiao_0496ad")?.toLong(),
                recommend = o.optBoolean("ud_tuijianguihuashi_451db1", false) ||
                    o.optBoolean("recommend", false),
                avatar = o.optJSONObject("touxiang")?.strOrNull("url").orEmpty(),
                qr = o.optJSONObject("ud_erweima_fa4bca")?.strOrNull("url").orEmpty(),
                wecom = o.optJSONObject("ud_qiyeweixin_dfb17f")?.strOrNull("url").orEmpty(),
            )
        }
    }
}
