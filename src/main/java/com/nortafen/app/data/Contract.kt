/*
 * Holds one contract record and builds it from a JSON object whose keys are the ud_ field names
 * noted beside each property, plus a plain created_at key.
 */
package com.nortafen.app.data

import org.json.JSONObject

data class Contract(
    val id: Long,
    val party: String = "",                    // ud_jiafangxingming_166323
    val totalAmount: Double? = null,           // ud_dingdanheji_e91816
    val paidAmount: Double? = null,            // ud_shifujine_68bcf5
    val signStatus: String = "",               // ud_qianshuzhuangtai_0a4289
    val signDate: String? = null,              // ud_qianshuriqi_cfb541
    val endDate: String? = null,               // ud_daoqiriqi_f998f1
    val createdAt: String? = null,
) {
    companion object {
        /** 签署状态 values. */
        val STATUS = listOf("已签署", "草稿", "待签署", "已作废")

        /**
         * Party and sign status go through the non-null string reader, while the amounts and dates
         * use the OrNull readers to match their nullable property types; every constructor field
         * is passed explicitly.
         */
        fun from(o: JSONObject) = Contract(
            id = Json.long(o, "id"),
            party = Json.str(o, "ud_jiafangxingming_166323"),
            totalAmount = Json.dblOrNull(o, "ud_dingdanheji_e91816"),
            paidAmount = Json.dblOrNull(o, "ud_shifujine_68bcf5"),
            signStatus = Json.str(o, "ud_qianshuzhuangtai_0a4289"),
            signDate = Json.strOrNull(o, "ud_qianshuriqi_cfb541"),
            endDate = Json.strOrNull(o, "ud_daoqiriqi_f998f1"),
            createdAt = Json.strOrNull(o, "created_at"),
        )
    }
}
