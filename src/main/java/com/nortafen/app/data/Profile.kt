/*
 * Holds a user profile and builds it from a backend JSON object. The data class gives value
 * equality and copy, and only id lacks a default.
 */
package com.nortafen.app.data

import org.json.JSONObject

data class Profile(
    val id: Long,
    val username: String = "",
    val email: String? = null,
    val phone: String? = null,
    val company: String? = null,
    val taxNo: String? = null,
    val points: Double? = null,
    val balance: Double? = null,
    val verified: Boolean = false,
    val role: String? = null,
    val applicantType: String? = null
) {
    companion object {
        /**
         * Every field except verified is read through Json helpers by its backend key. verified
         * uses org.json optBoolean, which falls back to false when the key is missing or its value
         * is neither a boolean nor a true/false string.
         */
        fun from(o: JSONObject) = Profile(
            id = Json.long(o, "id"),
            username = Json.str(o, "ud_yonghuming_2389e0"),
            email = Json.strOrNull(o, "ud_youxiang_04e763"),
            phone = Json.strOrNull(o, "ud_shoujihao_b9d0bd"),
            company = Json.strOrNull(o, "ud_gongsimingcheng_83f069"),
            taxNo = Json.strOrNull(o, "ud_shuihao_76507e"),
            points = Json.dblOrNull(o, "ud_jifen_c11842"),
            balance = Json.dblOrNull(o, "ud_zhanghuyue_58efe0"),
            verified = o.optBoolean("ud_shimingrenzhengzhuangtai_94f5a9", false),
            role = Json.strOrNull(o, "ud_jiaose_100c81"),
            applicantType = Json.strOrNull(o, "ud_shenqingrenleixing_d35677")
        )
    }
}
