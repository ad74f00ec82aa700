/*
 * Turns demand statuses, given as backend codes or Chinese names, into labels, colours, flow
 * positions and role-specific notes. Every query first calls normalize, which maps a code to its
 * Chinese name and leaves anything else as given; meta then looks that name up in byName and falls
 * back to fallback when it is missing. codeOf runs the code map in reverse, and publicCodes,
 * doingCodes and filterCodes are all built from it. All tables are read-only vals set once when
 * the object initialises.
 */
package com.nortafen.app.data

import androidx.compose.ui.graphics.Color
import com.nortafen.app.ui.theme.Brand

/**
 * 需求状态的元数据表。
 *
 * 服务端若返回状态码（NEW/PENDING_REVIEW/...），由本对象
 * [normalize] 归一为中文名；其余查询都按中文名进行。
 */
object DemandStatus {

    // ── 阶段序 ────────────────────────────────────────────────
    // 5 段流转序；已暂停/已关闭/归档（flow=-1）不参与流转。
    val flowTitles = listOf("提交需求", "审核公开", "服务商报价", "定标", "付款交付")

    // ── 真相表 ─────────────────────────────────────────────────
    // 键为中文状态名；未登记的状态走 [fallback]。
    private data class Meta(
        val color: androidx.compose.ui.graphics.Color,
        val flow: Int,  // -1=非流转阶段
        val stage: String,
        val next: String,
        val owner: String,
        val hint: String,
        val visitor: String
    )

    /**
     * meta returns this for blank input and for any name not in byName. Its flow of -1 groups
     * unknown statuses with the exit statuses rather than with any flow step.
     */
    private val fallback = Meta(
        color = Brand.ink3, flow = -1, stage = "未知",
        next = "状态待平台确认，可联系顾问核对",
        owner = "状态待平台确认，可联系顾问核对。",
        hint = "状态待确认",
        visitor = "这条需求的状态待平台确认 —— 可以先联系顾问了解进展。"
    )

    /**
     * Keys must match the values in codeToName exactly, because normalize produces those names.
     * Flow counts from 1, and several statuses share a step: 新需求 and 投标中 are both 2, 待支付 and 服务中
     * are both 4. A flow of -1 marks a status outside the flow.
     */
    private val byName: Map<String, Meta> = mapOf(
        "待公开" to Meta(
            color = Brand.ink3, flow = 1, stage = "准入",
            next = "平台核实中，需要补充资料可联系顾问",
            owner = "平台正在核实需求内容，1 个工作日内公开；需要补充资料可联系顾问。",
            hint = "平台核实中",
            visitor = "需求已提交，平台正在核实与完善；公开后才会出现在需求列表。"
        ),
        "新需求" to Meta(
            color = Brand.blue, flow = 2, stage = "公开",
            next = "等待报价；把描述写细一点更容易匹配",
            owner = "已公开，服务商报价会陆续到；把需求描述写细一点更容易匹配。",
            hint = "等待报价",
            visitor = "需求已公开，正在等待服务商报价 —— 现在可以接单或报价。"
        ),
        "投标中" to Meta(
            color = Brand.cyan, flow = 2, stage = "公开",
            next = "确认这份报价（可联系顾问协助）",
            owner = "已收到服务商报价；确认这份报价后进入定标与付款。",
            hint = "已有服务商报价",
            visitor = "需求方已收到服务商报价，正在确认中。"
        ),
        "选标中" to Meta(
            color = Color(0xFF6B4DFF), flow = 3, stage = "公开",
            next = "尽快确认，进入付款与交付",
            owner = "正在定标；确认后进入付款与交付。",
            hint = "正在定标",
            visitor = "需求方正在确认这份报价，已不再接收新的报价。"
        ),
        "待支付" to Meta(
            color = Brand.orange, flow = 4, stage = "成交",
            next = "已定标，完成付款后开始交付",
            owner = "已定标，完成付款后即进入交付；订单与支付在「我的需求」里跟进。",
            hint = "已定标待付款",
            visitor = "已定标，等待需求方完成付款后开始交付。"
        ),
        "服务中" to Meta(
            color = Color(0xFF0E7490), flow = 4, stage = "成交",
            next = "交付进行中，可查看项目进度",
            owner = "交付进行中，进度可在「我的需求」与项目页查看。",
            hint = "交付中",
            visitor = "该需求已成交，正在交付中。"
        ),
        "已完成" to Meta(
            color = Brand.green, flow = 5, stage = "成交",
            next = "已交付完成，可再发一条类似需求",
            owner = "已交付完成；如需类似项目，可以直接再发一条需求。",
            hint = "已成交",
            visitor = "该需求已成交并完成交付。"
        ),
        "已暂停" to Meta(
            color = Color(0xFF475069), flow = -1, stage = "退出",
            next = "已暂停展示，恢复请联系顾问",
            owner = "需求已暂停展示，暂不接收新报价；需要恢复请联系顾问。",
            hint = "已暂停",
            visitor = "该需求已被需求方暂停，暂不接受报价。"
        ),
        "已关闭" to Meta(
            color = Brand.ink3, flow = -1, stage = "退出",
            next = "已关闭，需要可重新发布",
            owner = "需求已关闭；需要的话可以重新发布一条。",
            hint = "已关闭",
            visitor = "该需求已关闭。"
        ),
        "归档" to Meta(
            color = Brand.ink3, flow = -1, stage = "退出",
            next = "已归档，如需继续可重新发布",
            owner = "需求已归档；如需继续推进，可以重新发布一条。",
            hint = "已归档",
            visitor = "该需求已归档。"
        )
    )

    /**
     * This must stay declared above publicCodes and doingCodes. Those vals call codeOf while the
     * object is initialising, and object properties initialise in declaration order, so a map
     * declared later would still be null at that point.
     */
    private val codeToName: Map<String, String> = mapOf(
        "NEW" to "新需求",
        "PENDING_REVIEW" to "待公开",
        "QUOTING" to "投标中",
        "BIDDING" to "选标中",
        "PENDING_PAYMENT" to "待支付",
        "IN_SERVICE" to "服务中",
        "COMPLETED" to "已完成",
        "PAUSED" to "已暂停",
        "CLOSED" to "已关闭",
        "ARCHIVED" to "归档"
    )

    // ── 公开状态名单 ─────────────────────────────────────────
    // 6 段公开状态：新需求→投标中→选标中→待支付→服务中→已完成。
    val publicStatusNames = listOf("新需求", "投标中", "选标中", "待支付", "服务中", "已完成")
    // 6 个公开状态名→后端枚举码 NEW→QUOTING→BIDDING→PENDING_PAYMENT→IN_SERVICE→COMPLETED。
    val publicCodes = publicStatusNames.mapNotNull { codeOf(it) }
    // 进行中的状态码（新需求/投标中/选标中）。
    val doingCodes = listOf("新需求", "投标中", "选标中").mapNotNull { codeOf(it) }
    // 筛选项，包含非公开状态。
    val filterNames = listOf("待公开", "新需求", "投标中", "选标中", "待支付", "服务中", "已完成",
        "已暂停", "已关闭", "归档")

    // ── 公开 API ─────────────────────────────────────────────

    /** 把后端状态码归一成中文名；已是中文名则原样返回。 */
    fun normalize(raw: String?): String {
        // Padding is trimmed before the lookup, so " NEW " still resolves.
        val s = raw?.trim().orEmpty()
        // Null or whitespace-only input becomes "". label turns "" into its placeholder, and meta
        // sends it to fallback.
        if (s.isEmpty()) return ""
        // Only the code lookup is uppercased, so "new" gives 新需求. Chinese names are unchanged by
        // uppercase, miss the code map and are returned as they are.
        return codeToName[s.uppercase()] ?: s
    }

    /** 中文名→后端枚举码，找不到返回 null。 */
    fun codeOf(raw: String?): String? {
        // Normalising first lets a code round-trip: codeOf("paused") becomes 已暂停 and then
        // "PAUSED".
        val name = normalize(raw)
        // This is a linear search by value. Each name appears once in codeToName, so the key it
        // finds is unique, and an unmapped name gives null.
        return codeToName.entries.firstOrNull { it.value == name }?.key
    }

    /** 真相表查询；未登记的状态走 fallback（文案兜底，不崩）。 */
    private fun meta(raw: String?): Meta = byName[normalize(raw)] ?: fallback

    /**
     * An unknown name is shown as it is; only blank input gets the placeholder.
     */
    fun label(raw: String?): String = normalize(raw).ifBlank { "状态待确认" }

    fun color(raw: String?): androidx.compose.ui.graphics.Color = meta(raw).color

    /** 阶段序号（从 1 起）；非流转状态返回 -1。 */
    fun flowIndex(raw: String?): Int = meta(raw).flow

    /** 阶段名（准入/公开/成交/退出/未知）。 */
    fun stage(raw: String?): String = meta(raw).stage

    /** 下一步提示。 */
    fun next(raw: String?): String = meta(raw).next

    /** 需求方视角的状态说明。 */
    fun ownerNote(raw: String?): String = meta(raw).owner

    /** 状态短提示。 */
    fun hint(raw: String?): String = meta(raw).hint

    /** 访客视角的状态说明。 */
    fun visitorNote(raw: String?): String = meta(raw).visitor

    /** 是否属于公开状态。 */
    fun isPublic(raw: String?): Boolean = normalize(raw) in publicStatusNames

    /** 是否为新需求（开放报价）。 */
    fun isOpen(raw: String?): Boolean = normalize(raw) == "新需求"

    /** 筛选项的 (中文名, 后端枚举码) 对；无对应码的项略过。 */
    val filterCodes: List<Pair<String, String>>
        get() = filterNames.mapNotNull { n -> codeOf(n)?.let { n to it } }

    /**
     * 发布超期：仍为新需求且发布已满 3 天（按 createdAt）时返回天数，否则 null。
     */
    fun staleDays(raw: String?, createdAt: String?): Int? {
        // The check passes for 新需求 whether it arrives as the name or as the NEW code.
        if (normalize(raw) != "新需求") return null
        // If Due.daysSince returns null, the whole check returns null.
        val days = Due.daysSince(createdAt) ?: return null
        // The threshold is inclusive: 3 days returns 3, while 2 days returns null.
        return if (days >= 3) days else null
    }
}
