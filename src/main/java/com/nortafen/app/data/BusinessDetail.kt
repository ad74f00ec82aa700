/*
 * Turns one JSON object into a business record by reading flat fields, the optional nested product
 * and project objects, and the order and resource lists. The customer company name comes from the
 * caller, not from the JSON. The display and due-date properties are not stored; they are
 * recomputed from name and endDate on each access.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 单条业务详情。 */
data class BusinessDetail(
    val id: Long,
    val name: String = "",
    val status: String = "",
    val amount: Double? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val renewDate: String? = null,
    val tags: List<String> = emptyList(),
    val projectNo: String? = null,
    val note: String? = null,
    val frontUrl: String? = null,
    val result: String? = null,
    val notifyCount: Int = 0,
    val customerCompany: String? = null,   // 关联客户公司名
    val productName: String? = null,
    val productIntro: String? = null,
    val orders: List<LinkedOrder> = emptyList(),
    // 关联项目
    val projectId: Long = 0L,
    val projectName: String? = null,
    val projectStatus: String? = null,
    val projectEndDate: String? = null,
    val resources: List<ResourceItem> = emptyList(),
) {
    /**
     * A blank or whitespace-only name falls back to a label built from the id, so id 42 gives "业务
     * #42".
     */
    val displayName: String get() = name.ifBlank { "业务 #$id" }
    val daysToEnd: Int? get() = Due.daysLeft(endDate)
    /**
     * An unknown day count (null) becomes 1, so a record without an end date never counts as
     * expired; -3 days gives true, 0 gives false.
     */
    val expired: Boolean get() = (daysToEnd ?: 1) < 0
    /**
     * Null becomes 999, which is outside 0..30, so an unknown end date never counts as expiring
     * soon; the range is inclusive, so 0 and 30 give true and 31 gives false.
     */
    val expiringSoon: Boolean get() { val d = daysToEnd ?: 999; return d in 0..30 }

    companion object {
        fun from(o: JSONObject, company: String?): BusinessDetail {
            // Splits on ASCII and full-width commas, the enumeration comma and both semicolon
            // forms, then trims and drops empty parts, so "a，b; ;c" gives [a, b, c].
            val tags = Json.str(o, "ud_biaoqian_7438d8")
                .split(",", "，", "、", ";", "；")
                .map { it.trim() }.filter { it.isNotEmpty() }
            // Either nested object may be absent, and the safe calls below then leave the product
            // and project text fields null.
            val prod = o.optJSONObject("ud_chanpinguanli_350783")
            val proj = o.optJSONObject("proj")
            return BusinessDetail(
                id = Json.long(o, "id"),
                name = Json.str(o, "ud_yewumingcheng_8a5887"),
                status = Json.str(o, "ud_yewuzhuangtai_eafc5b"),
                amount = Json.dblOrNull(o, "ud_yewujine_7bc862"),
                startDate = Json.strOrNull(o, "ud_kaitongriqi_85f777"),
                endDate = Json.strOrNull(o, "ud_daoqiriqi_4981d3"),
                renewDate = Json.strOrNull(o, "ud_xufeiriqi_216144"),
                tags = tags,
                projectNo = Json.strOrNull(o, "ud_xiangmubianhao_11d4bb"),
                note = Json.strOrNull(o, "ud_beizhu_026c02"),
                frontUrl = Json.strOrNull(o, "ud_qianduandizhi_eac306"),
                result = Json.strOrNull(o, "ud_yewujieguo_30eda2"),
                notifyCount = Json.int(o, "ud_tongzhicishu_de9f65", 0),
                customerCompany = company,
                productName = prod?.let { Json.strOrNull(it, "chanpinmingcheng") },
                productIntro = prod?.let { Json.strOrNull(it, "chanpinjianjie") },
                orders = list(o, "orders") { LinkedOrder.from(it) },
                projectId = Json.long(proj, "id"),
                projectName = proj?.let { Json.strOrNull(it, "ud_xiangmumingcheng_b42245") },
                projectStatus = proj?.let { Json.strOrNull(it, "ud_xiangmuzhuangtai_bf3b1c") },
                projectEndDate = proj?.let { Json.strOrNull(it, "ud_jiezhiriqi_af8d78") },
                resources = list(o, "res") { ResourceItem.from(it) },
            )
        }
    }
}
