/*
 * Holds one applicant's company details, a mailing contact and three attachable documents, each
 * identified by an id and a download link. Derived flags report which documents exist, and usable
 * requires a company name, a credit code and a license.
 */
package com.nortafen.app.data

/**
 * 申请主体。`*ImageId` / `poaFileId` 大于 0 表示已有对应文件，`*Url` 为对应的下载链接。
 */
data class TmApplicant(
    val id: Long,
    val company: String,
    val creditCode: String,
    val licenseAddress: String,
    val receiverName: String,
    val receiverPhone: String,
    val receiverEmail: String,
    val receiverAddress: String,
    val receiverZip: String,
    val licenseImageId: Long,
    val licenseUrl: String,
    val authImageId: Long,
    val authUrl: String,
    val poaFileId: Long,
    val poaUrl: String,
    val poaAddress: String,
) {
    /**
     * A license id of 0 or below means no license image is attached.
     */
    val hasLicense get() = licenseImageId > 0L
    val hasAuth get() = authImageId > 0L
    /**
     * The power of attorney counts as present with either a positive file id or a non-blank
     * poaAddress, so an address alone is enough.
     */
    val hasPoa get() = poaFileId > 0L || poaAddress.isNotBlank()

    /** 主体名、信用代码齐全且已有营业执照时可用。 */
    val usable get() = company.isNotBlank() && creditCode.isNotBlank() && hasLicense

    /** 联系人一行摘要"姓名 · 电话"，空项略去。 */
    val receiverLine: String
        get() = listOf(receiverName.trim(), receiverPhone.trim()).filter { it.isNotBlank() }.joinToString(" · ")
}
