/*
 * Provides an editable draft of an applicant, without its id. Every field defaults to blank or 0,
 * so TmApplicantForm() is an empty form that has no files bound.
 */
package com.nortafen.app.data

/**
 * 申请主体整表编辑草稿 — 与 [TmApplicant] 同一份字段（不含 id）。文件 id 为 0 表示未绑定该文件。
 */
data class TmApplicantForm(
    val company: String = "",
    val creditCode: String = "",
    val licenseAddress: String = "",
    val receiverName: String = "",
    val receiverPhone: String = "",
    val receiverEmail: String = "",
    val receiverAddress: String = "",
    val receiverZip: String = "",
    val licenseImageId: Long = 0L,
    val licenseUrl: String = "",
    val authImageId: Long = 0L,
    val authUrl: String = "",
    val poaFileId: Long = 0L,
    val poaUrl: String = "",
    val poaAddress: String = "",
) {
    /**
     * The of function passes the fields by position, so its argument order must match the
     * constructor exactly. Many neighbouring fields are Strings or Longs, so a swapped pair would
     * still compile and fill the wrong fields silently.
     */
    companion object {
        /** 从一条 [TmApplicant] 转成草稿。 */
        fun of(a: TmApplicant) = TmApplicantForm(
            a.company, a.creditCode, a.licenseAddress,
            a.receiverName, a.receiverPhone, a.receiverEmail, a.receiverAddress, a.receiverZip,
            a.licenseImageId, a.licenseUrl, a.authImageId, a.authUrl, a.poaFileId, a.poaUrl, a.poaAddress,
        )
    }
}
