/*
 * Describes one market product category that from() builds from a JSON record. When their keys are
 * absent, online defaults to true and qifu to false.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * 市场的一项产品分类。
 */
data class ProductCategory(
    val id: Long,
    val name: String,
    /** 父分类 id。 */
    val parentId: Long,
    val idx: Long,
    /** 上线状态，缺省为 true。 */
    val online: Boolean,
    /** 市场标记（接口键 ud_qifushichang），缺省为 false。 */
    val qifu: Boolean,
) {
    companion object {
        /**
         * The name is trimmed, so surrounding whitespace in the record never reaches display.
         */
        fun from(o: JSONObject): ProductCategory = ProductCategory(
            id = Json.long(o, "id"),
            name = Json.str(o, "ud_leimumingcheng_943b97").trim(),
            parentId = Json.long(o, "ud_achanpinleimu_id_81ab55"),
            idx = Json.long(o, "idx"),
            online = o.optBoolean("ud_shangxianzhuangtai_7e7147", true),
            qifu = o.optBoolean("ud_qifushichang_7e4c5c", false),
        )
    }
}
