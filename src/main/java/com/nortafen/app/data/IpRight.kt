/*
 * Holds one intellectual-property right with its dates, fee and attachments, and derives display
 * and priority values from them. dueLabel picks one text line by kind and available dates, urgency
 * buckets daysLeft into four levels, and canUploadCert builds on vested.
 */
package com.nortafen.app.data

data class IpRight(
    val id: Long,
    val kind: IpKind,
    val name: String,
    val status: IpRightStatus,
    val regNo: String = "",
    val category: String = "",
    val registrant: String = "",      // 注册人
    val applyDate: String? = null,
    val grantDate: String? = null,
    val expireDate: String? = null,
    val feeDueDate: String? = null,   // 年费到期日
    val feeAmount: Int? = null,       // 年费（元）
    val daysLeft: Int? = null,        // 距下次到期天数；负数=已逾期
    val nextDueDate: String? = null,  // 下次到期日
    val nextDueLabel: String? = null, // 下次到期的显示标签
    val source: IpSource = IpSource.PLATFORM,
    val updatedAt: String? = null,
    val orderNo: String? = null,
    val projectName: String? = null,  // 所属项目
    val registrantMismatch: Boolean = false,
    val fileName: String? = null,
    val fileSize: String? = null,
    val hasRegCert: Boolean = true,
    /** 证书下载地址。*/
    val certUrl: String? = null,
    val docs: List<IpDoc> = emptyList(),
    val pending: Boolean = false,
    val hasMissingInfo: Boolean = false,
) {
    /** 下次到期说明。*/
    val dueLabel: String get() = when {
        kind == IpKind.COPYRIGHT -> "登记于 ${grantDate ?: "—"}"   // 软著显示登记日
        // With feeAmount 800 this yields label, date and " · ¥800"; without a fee only label and
        // date.
        nextDueDate != null -> "$nextDueLabel $nextDueDate" + (feeAmount?.let { " · ¥$it" } ?: "")
        expireDate != null -> "保护期至 $expireDate"
        else -> status.next
    }

    /** 优先级档：3=已逾期 2=≤30天 1=≤90天 0=正常/无到期。*/
    val urgency: Int
        get() = when {
            // daysLeft -1 gives 3, 30 gives 2, 31 gives 1 and 91 gives 0; null ranks 0.
            daysLeft == null -> 0
            daysLeft < 0 -> 3
            daysLeft <= 30 -> 2
            daysLeft <= 90 -> 1
            else -> 0
        }

    /** 是否已授权或维持中。*/
    val vested get() = status == IpRightStatus.REGISTERED || status == IpRightStatus.MAINTAINING

    /** 已授权但尚无注册证时可上传证书。*/
    val canUploadCert get() = vested && !hasRegCert
}
