/*
 * Builds an immutable Business value from one JSON record: the companion factory reads each field
 * by key through the Json helpers, and the getters derive a display name and a day count from the
 * stored strings. No state is shared and calls can come in any order.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * 业务记录。
 *
 * 字段：
 * - ud_yewumingcheng_8a5887      业务名称
 * - ud_yewuzhuangtai_eafc5b      业务状态
 * - ud_yewujine_7bc862           业务金额
 * - ud_kaitongriqi_85f777        开通日期
 * - ud_daoqiriqi_4981d3          到期日期
 * - ud_qianduandizhi_eac306      前端地址
 * - ud_biaoqian_7438d8           标签
 *
 * 业务 ↔ 产品：通过字段 ud_chanpinguanli_chanpinguanli_d635a2 存关联产品的 ID，非正数视为未关联。
 */
data class Business(
    val id: Long,
    val name: String = "",
    val status: String = "",
    val amount: Double? = null,
    val startDate: String? = null,
    val expireDate: String? = null,
    val frontUrl: String? = null,
    val tag: String = "",
    val createdAt: String? = null,
    /** 关联产品ID，可空。 */
    val productId: Long? = null,
) {
    /**
     * Recomputed on each read; ifBlank also catches whitespace-only names, so "  " shows the
     * placeholder.
     */
    val displayName: String get() = name.ifBlank { "未命名业务" }

    // 距到期日期还有几天，由 Due.daysLeft 计算
    val daysToExpire: Int? get() = Due.daysLeft(expireDate)

    companion object {
        // Normalises productId so that 0 or -1 become null while 42 stays 42, leaving callers just
        // one null check for an unlinked product.
        fun from(o: JSONObject): Business = Business(
            id         = Json.long(o, "id"),
            name       = Json.str(o, "ud_yewumingcheng_8a5887"),
            status     = Json.str(o, "ud_yewuzhuangtai_eafc5b"),
            amount     = Json.dblOrNull(o, "ud_yewujine_7bc862"),
            startDate  = Json.strOrNull(o, "ud_kaitongriqi_85f777"),
            expireDate = Json.strOrNull(o, "ud_daoqiriqi_4981d3"),
            frontUrl   = Json.strOrNull(o, "ud_qianduandizhi_eac306"),
            tag        = Json.str(o, "ud_biaoqian_7438d8"),
            createdAt  = Json.strOrNull(o, "created_at"),
            productId  = Json.long(o, "ud_chanpinguanli_chanpinguanli_d635a2").takeIf { it > 0 },
        )
    }
}
