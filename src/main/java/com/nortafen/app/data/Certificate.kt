/*
 * Turns one JSONObject record into an immutable Certificate with its nested attachment list. The
 * companion from() builds the attachments first from a nested array, then reads the certificate's
 * own fields through the Json helpers using fixed keys. The computed properties are recalculated
 * from the stored fields on every read, so changing a field's parsing changes them too.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 资质证书及其附件。 */
data class Certificate(
    val id: Long,
    val name: String = "",
    val no: String = "",
    val category: String = "",
    val issueDate: String? = null,
    val expireDate: String? = null,
    val previewUrl: String? = null,
    val status: String = "",
    val issuer: String? = null,
    val fileUrl: String? = null,
    val fileLink: String? = null,
    val abnormal: Boolean = false,
    val abnormalTypes: String? = null,
    val abnormalNote: String? = null,
    val statusCode: String? = null,
    val kindCode: String? = null,
    val stageCode: String? = null,
    val nextRenewalDate: String? = null,
    val dataSource: String? = null,
    val syncAt: String? = null,
    val tmClassNo: String? = null,
    val patentType: String? = null,
    val applyDate: String? = null,
    val certNoNorm: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val createdAt: String? = null,
) {
    /**
     * One attached document; fileUrl comes from a nested file object and link from a plain string
     * field, and either may be null.
     */
    data class Attachment(
        val id: Long,
        val name: String,
        val fileUrl: String?,
        val link: String?,
        val docType: String? = null,
        val docStage: String? = null,
        val docDate: String? = null,
        val issuer: String? = null,
    )

    /**
     * A blank or whitespace-only name shows the fixed placeholder label instead.
     */
    val displayName: String get() = name.ifBlank { "未命名" }
    val daysToExpire: Int? get() = Due.daysLeft(expireDate)
    /**
     * An unknown expiry counts as not expired because null falls back to 1; for example -3 gives
     * true, and 0 (expiring today) gives false.
     */
    val expired: Boolean get() = (daysToExpire ?: 1) < 0
    /**
     * True when either top-level link is non-blank or any attachment exists, even an attachment
     * that has no URL of its own.
     */
    val hasFile: Boolean get() = fileUrl.orEmpty().isNotBlank() || fileLink.orEmpty().isNotBlank() || attachments.isNotEmpty()
    val attachmentCount: Int get() = attachments.size

    companion object {
        fun from(o: JSONObject): Certificate {
            val atts = ArrayList<Attachment>()
            // When the array key is absent, the list stays empty instead of failing.
            o.optJSONArray("ud_zizhifujian_7693a2")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the JSON array.
                    val a = arr.optJSONObject(i) ?: continue
                    val file = a.optJSONObject("ud_fujian_0719c7")
                    atts += Attachment(
                        id = Json.long(a, "id"),
                        name = Json.str(a, "ud_mingcheng_e026ef"),
                        fileUrl = file?.let { Json.strOrNull(it, "url") },
                        link = Json.strOrNull(a, "ud_fujianlianjie_c48388"),
                        docType = Json.strOrNull(a, "doc_type_code"),
                        docStage = Json.strOrNull(a, "doc_stage_code"),
                        docDate = Json.strOrNull(a, "doc_date"),
                        issuer = Json.strOrNull(a, "issuer_party"),
                    )
                }
            }
            // The certificate's own file object sits under a different key from each attachment's
            // file object.
            val file = o.optJSONObject("ud_fujian_c610b4")
            // The trimmed text decides both fields: "  " gives abnormal=false and
            // abnormalTypes=null, while " A,B " gives true and "A,B".
            val abnTypes = Json.str(o, "abnormal_types").trim()
            return Certificate(
                id = Json.long(o, "id"),
                name = Json.str(o, "ud_zizhimingcheng_bd1c9c"),
                no = Json.str(o, "ud_zhengshubianhao_3927e8"),
                category = Json.str(o, "ud_fenlei_583844"),
                issueDate = Json.strOrNull(o, "ud_fazhengriqi_644810"),
                expireDate = Json.strOrNull(o, "ud_daoqiriqi_60cf69"),
                previewUrl = Json.strOrNull(o, "ud_yulantu_89968e"),
                status = Json.str(o, "ud_zhengshuzhuangtai_59914a"),
                issuer = Json.strOrNull(o, "ud_fazhengjiguan_910868"),
                fileUrl = file?.let { Json.strOrNull(it, "url") },
                fileLink = Json.strOrNull(o, "ud_fujianlianjie_02febb"),
                abnormal = abnTypes.isNotBlank(),
                abnormalTypes = abnTypes.ifBlank { null },
                abnormalNote = Json.strOrNull(o, "abnormal_note"),
                statusCode = Json.strOrNull(o, "status_merged_code"),
                kindCode = Json.strOrNull(o, "qual_type_code"),
                stageCode = Json.strOrNull(o, "current_stage_code"),
                nextRenewalDate = Json.strOrNull(o, "next_renewal_date"),
                dataSource = Json.strOrNull(o, "ud_shujulaiyuan_2a6d54"),
                syncAt = Json.strOrNull(o, "ud_tongbushijian_c83b7a"),
                tmClassNo = Json.strOrNull(o, "tm_class_no"),
                patentType = Json.strOrNull(o, "ud_zhuanlileixing_4b7c21"),
                applyDate = Json.strOrNull(o, "ud_shenqingri_9e3f08"),
                certNoNorm = Json.strOrNull(o, "cert_no_norm"),
                attachments = atts,
                createdAt = Json.strOrNull(o, "created_at"),
            )
        }
    }
}
