/*
 * Converts backend Certificate records into IpRight view models and derives dashboard figures and
 * ordering from lists of them. fromCertificate drives the mapping and hands kind, status, category
 * and source to private helpers. kindOf runs first because both categoryOf and the due-date label
 * depend on its result. summary and sort read only IpRight fields such as urgency, daysLeft,
 * pending and canUploadCert, so they treat mapped records and the fixed list from demo the same
 * way.
 */
package com.nortafen.app.data

/** Certificate items ⇄ Android IpRight model. */
object IpRights {

    /**
     * Blank names and numbers get fallbacks here. hasMissingInfo still reports them, so the screen
     * can show a placeholder and still ask for the real value.
     */
    fun fromCertificate(c: Certificate): IpRight {
        val atts = c.attachments
        // Only the first REG_CERT attachment counts. hasRegCert is true only when one exists,
        // while fileName falls back to the first attachment of any type.
        val cert = atts.firstOrNull { it.docType == "REG_CERT" }
        // The kind is computed once and reused for the category text and the label choice, so both
        // rely on the same classification.
        val kind = kindOf(c)
        return IpRight(
            id = c.id,
            kind = kind,
            name = c.name.ifBlank { "未命名" },
            status = statusOf(c, atts),
            regNo = c.no.ifBlank { c.certNoNorm ?: "" },
            category = categoryOf(c, kind),
            registrant = "",
            applyDate = c.applyDate ?: c.issueDate,
            grantDate = c.issueDate,
            expireDate = c.expireDate,
            daysLeft = Due.daysLeft(c.nextRenewalDate ?: c.expireDate),
            nextDueDate = c.nextRenewalDate ?: c.expireDate,
            nextDueLabel = when {
                // The renewal date wins here for the same reason it wins in daysLeft and
                // nextDueDate, so the label always describes the date actually shown.
                c.nextRenewalDate != null -> "续展截止"
                kind == IpKind.PATENT -> "保护期至"
                kind == IpKind.TRADEMARK -> "专用权至"
                else -> "日期"
            },
            source = sourceOf(c.dataSource, atts),
            updatedAt = c.syncAt?.take(10) ?: c.createdAt?.take(10),
            fileName = cert?.name ?: atts.firstOrNull()?.name,
            hasRegCert = cert != null,
            certUrl = c.fileUrl ?: c.fileLink,
            docs = atts.map { IpDoc(it.name.ifBlank { it.docType ?: "附件" }, it.fileUrl ?: it.link, it.docType) },
            hasMissingInfo = c.name.isBlank() || c.no.isBlank(),
        )
    }

    private fun kindOf(c: Certificate): IpKind = when (c.kindCode) {
        "PATENT" -> IpKind.PATENT
        "TRADEMARK" -> IpKind.TRADEMARK
        "COPYRIGHT", "SOFTWARE" -> IpKind.COPYRIGHT
        else -> {
            val cat = c.category.orEmpty()
            when {
                cat.contains("商标") -> IpKind.TRADEMARK
                cat.contains("专利") -> IpKind.PATENT
                cat.contains("著作") || cat.contains("软著") -> IpKind.COPYRIGHT
                else -> IpKind.OTHER
            }
        }
    }

    /**
     * statusCode is checked first. stageCode is read only for ACTIVE or an unrecognised
     * statusCode, and the free-text status is the last resort. For example, PENDING with an
     * ACCEPT_NOTICE attachment gives ACCEPTED, and PENDING without one gives APPLYING.
     */
    private fun statusOf(c: Certificate, atts: List<Certificate.Attachment>): IpRightStatus = when (c.statusCode) {
        "INVALID" -> IpRightStatus.INVALID
        "TERMINATED" -> IpRightStatus.INVALID
        "PENDING" -> if (atts.any { it.docType == "ACCEPT_NOTICE" }) IpRightStatus.ACCEPTED else IpRightStatus.APPLYING
        "ACTIVE" -> if (c.stageCode == "MAINTAIN") IpRightStatus.MAINTAINING else IpRightStatus.REGISTERED
        else -> when (c.stageCode) {
            "GRANT" -> IpRightStatus.REGISTERED
            "PUBLISH" -> IpRightStatus.ANNOUNCED
            "TERMINATE" -> IpRightStatus.REJECTED
            "MAINTAIN" -> IpRightStatus.MAINTAINING
            "ACCEPT" -> IpRightStatus.ACCEPTED
            else -> when {
                // A null status becomes empty here and so ends as UNKNOWN.
                c.status.orEmpty().contains("注册") -> IpRightStatus.REGISTERED
                else -> IpRightStatus.UNKNOWN
            }
        }
    }

    /**
     * The class number is kept only for trademarks and the patent type only for patents. The raw
     * category is added only when neither applied, so a trademark with class 35 shows just the
     * class part. The result can be an empty string.
     */
    private fun categoryOf(c: Certificate, kind: IpKind): String {
        val parts = mutableListOf<String>()
        c.tmClassNo?.let { if (kind == IpKind.TRADEMARK && it.isNotBlank()) parts += "第 $it 类" }
        c.patentType?.let { if (kind == IpKind.PATENT && it.isNotBlank()) parts += it }
        c.category?.let { if (parts.isEmpty() && it.isNotBlank()) parts += it }
        return parts.joinToString(" · ")
    }

    /**
     * Latin keywords match case-insensitively. The checks run in the listed order, so a source
     * that mentions both api and order maps to API. With no keyword, attachments mean PLATFORM and
     * none mean API, and a null source takes the same path.
     */
    private fun sourceOf(dataSource: String?, atts: List<Certificate.Attachment>): IpSource {
        val s = dataSource.orEmpty()
        return when {
            s.contains("api", true) -> IpSource.API
            s.contains("客户") || s.contains("customer", true) -> IpSource.CUSTOMER
            s.contains("订单") || s.contains("order", true) -> IpSource.ORDER
            s.contains("附件") -> IpSource.PLATFORM
            atts.isNotEmpty() -> IpSource.PLATFORM
            else -> IpSource.API
        }
    }

    fun summary(list: List<IpRight>): IpSummary {
        // Every enum kind gets an entry, including zero counts.
        val byKind = IpKind.values().associateWith { k -> list.count { it.kind == k } }
        // Null or negative daysLeft is excluded, so nearest is the closest deadline from today
        // onward, or null when there is none. minByOrNull keeps the first of tied entries.
        val nearest = list.filter { (it.daysLeft ?: -1) >= 0 }.minByOrNull { it.daysLeft ?: Int.MAX_VALUE }
        // Percentage of rights that are neither urgent nor expired.
        val ratio = if (list.isEmpty()) 100
        else 100 * (list.size - list.count { it.urgency == 2 } - list.count { it.urgency == 3 }) / list.size
        // due90 overlaps expiring, because urgency 2 is counted in both. The ratio uses integer
        // division: 1 urgent out of 3 gives 66.
        return IpSummary(
            total = list.size,
            expiring = list.count { it.urgency == 2 },
            due90 = list.count { it.urgency in 1..2 },
            expired = list.count { it.urgency == 3 },
            pending = list.count { it.pending },
            noFile = list.count { it.canUploadCert },
            byKind = byKind,
            nearest = nearest,
            healthPct = ratio,
        )
    }

    /**
     * false orders before true, so rights with non-zero urgency come first, and within each group
     * they sort by ascending daysLeft with null last. The sort is stable, so equal keys keep their
     * input order.
     */
    fun sort(list: List<IpRight>): List<IpRight> =
        list.sortedWith(compareBy({ it.urgency == 0 }, { it.daysLeft ?: Int.MAX_VALUE }))

    // ── Demo data ────────────────────────────────
    fun demo(): List<IpRight> = listOf(
        IpRight(1, IpKind.PATENT, "一种企业服务智能匹配方法", IpRightStatus.MAINTAINING, "ZL20231088****",
            "发明 · 第 3 年", "样例示范商贸集团", "2023-06-18", "2024-09-10", "2043-06-18", "2026-11-20",
            900, 7, "2026-11-20", "下次缴费", IpSource.ORDER, "2026-11-02", "#1951 · 专利年费代缴 · 已完成",
            "#1120 专利年费代缴", false, "专利证书_ZL20231088.pdf", "2.4 MB"),
        IpRight(2, IpKind.TRADEMARK, "松鼠云企", IpRightStatus.REGISTERED, "88886033", "第 35 类",
            "样例示范商贸", "2017-05-02", "2018-05-02", "2027-05-01", null, null, 168, "2027-05-01",
            "续展截止", IpSource.PLATFORM, "2026-11-02", "#1939 · 商标注册（第35类）· 已完成",
            "#1042 松鼠云企商标注册", true, "商标注册证_88886033.pdf", "1.2 MB"),
        IpRight(3, IpKind.TRADEMARK, "松鼠云企", IpRightStatus.ACCEPTED, "7920****", "第 42 类",
            "样例示范商贸集团", "2026-08-11", null, null, null, null, null, null, null,
            IpSource.ORDER, "2026-08-13", "#2011 · 商标注册（第42类）· 服务中",
            "#1188 松鼠云企商标注册（42类）", false, "商标受理通知书_7920.pdf", "320 KB"),
        IpRight(4, IpKind.TRADEMARK, "云企", IpRightStatus.REJECTED, "7881****", "第 9 类 · 引证 2 件",
            "样例示范商贸集团", "2026-03-04", null, null, null, null, 17, "2026-11-30",
            "复审截止", IpSource.ORDER, "2026-10-30", "#1877 · 商标注册（第9类）· 服务中",
            "#1096 云企商标注册", false, "商标驳回通知书_7881.pdf", "480 KB"),
        IpRight(5, IpKind.COPYRIGHT, "松鼠云企 V1.9.12", IpRightStatus.REGISTERED, "2025SR0290***",
            "计算机软件著作权", "样例示范商贸集团", "2025-01-08", "2025-02-19", null, null,
            null, null, null, null, IpSource.ORDER, "2025-02-20", "#1602 · 计算机软件著作权登记 · 已完成",
            "#0921 松鼠云企软著登记", false, "软著登记证书_2025SR0290.pdf", "860 KB"),
        IpRight(6, IpKind.PATENT, "一体式企业服务终端", IpRightStatus.MAINTAINING, "ZL20243076****",
            "外观设计 · 第 2 年", "样例示范商贸集团", "2024-12-03", "2025-06-20",
            "2039-12-03", "2027-03-08", 600, 115, "2027-03-08", "下次缴费", IpSource.PLATFORM,
            "2026-10-18", null, null, false, "专利证书_ZL20243076.pdf", "1.8 MB"),
        IpRight(7, IpKind.TRADEMARK, "松鼠云企", IpRightStatus.ANNOUNCED, "7915****", "第 9 类",
            "样例示范商贸集团", "2026-05-20", null, null, null, null, null, null, null,
            IpSource.ORDER, "2026-11-06", "#1922 · 商标注册（第9类）· 服务中",
            "#1105 松鼠云企商标注册（9类）", false, "商标初审公告_7915.pdf", "260 KB"),
        IpRight(8, IpKind.COPYRIGHT, "松鼠云企管理端 V1.2", IpRightStatus.REGISTERED, "2024SR2031***",
            "计算机软件著作权", "样例示范商贸集团", "2024-10-09", "2024-11-26", null, null,
            null, null, null, null, IpSource.API, "2026-11-12", null, null, false, null, null, false,
            hasMissingInfo = false),
    )
}
