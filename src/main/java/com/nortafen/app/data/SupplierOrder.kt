/*
 * Holds one supplier order and parses it from a JSONObject. from reads each key through the Json
 * helpers, so missing dates, amounts and note stay null, while id and payStatus use the non-null
 * readers.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * 供应商订单。
 * 一条记录：开始日期 / 到期日期 / 订单金额 / 实际付款金额 / 付款状态 / 备注。
 */
data class SupplierOrder(
    val id: Long,
    val startDate: String? = null,
    val expireDate: String? = null,
    val amount: Double? = null,
    val paidAmount: Double? = null,
    val payStatus: String = "",
    val note: String? = null,
) {
    companion object {
        fun from(o: JSONObject): SupplierOrder = SupplierOrder(
            id = Json.long(o, "id"),
            startDate = Json.strOrNull(o, "ud_kaishiriqi_149c52"),
            expireDate = Json.strOrNull(o, "ud_daoqiriqi_3aacb7"),
            amount = Json.dblOrNull(o, "ud_dingdanjine_aefd87"),
            paidAmount = Json.dblOrNull(o, "ud_shijifukuanjine_8b2570"),
            payStatus = Json.str(o, "ud_fukuanzhuangtai_08b887"),
            note = Json.strOrNull(o, "ud_beizhu_7639a3"),
        )
    }
}
