/*
 * Defines five domain advisers plus a planner as AiAgent values, and decides which one answers a
 * consultation. route checks an explicit id first, then agent names, then @ short tags, then
 * keyword scores, and falls back to planner. ownerOf maps post categories to the five advisers
 * only. opening and rosterText build the chat text shown for one agent and for the whole roster.
 */
package com.nortafen.app.data

/**
 * 企业服务 AI 顾问：决定 APP 内咨询由谁来应答，以及 UI 上的名字、简称和配色。
 */
object AiTeam {

    /** 统筹入口（AI 规划师）的 id。 */
    const val PLANNER_ID = "planner"

    /**
     * Keywords are matched against lowercased text, so the Latin keywords across these agents are
     * written in lowercase.
     */
    val IP = AiAgent(
        id = "ip", name = "知产顾问", short = "知",
        color = 0xFF7C5CFF,
        scope = "商标 · 专利 · 软著 · 版权",
        categoryIds = listOf(519L),
        keywords = listOf(
            "商标", "专利", "软著", "软件著作权", "版权", "著作权",
            "知识产权", "知产", "商标注册", "商标查询", "商标转让",
            "商标续展", "专利年费", "专利检索", "专利布局",
            "作品登记", "侵权", "异议", "撤三", "马德里", "国际商标",
        ),
    )

    val BRAND = AiAgent(
        id = "brand", name = "品牌顾问", short = "品",
        color = 0xFFE8850C,
        scope = "logo · VI · 命名 · 包装 · 营销",
        categoryIds = listOf(521L, 522L),
        keywords = listOf(
            "logo", "标志", "品牌", "命名", "取名", "vi", "视觉",
            "包装", "画册", "海报", "宣传册", "设计", "形象",
            "营销", "推广", "投放", "广告", "小红书", "抖音", "朋友圈",
            "获客", "私域", "文案", "短视频", "宣传片",
        ),
    )

    val DEV = AiAgent(
        id = "dev", name = "软件顾问", short = "软",
        color = 0xFF1257E0,
        scope = "小程序 · App · 网站 · 系统 · AI",
        categoryIds = listOf(500L, 501L),
        keywords = listOf(
            "小程序", "app", "网站", "官网", "建站", "系统", "后台",
            "管理软件", "开发", "定制", "商城", "电商", "支付", "接口",
            "部署", "软件", "ai", "智能体", "大模型", "知识库",
            "机器人", "rpa", "自动化", "数字化", "saas", "h5",
        ),
    )

    val BIZ = AiAgent(
        id = "biz", name = "工商财税顾问", short = "财",
        color = 0xFF12A150,
        scope = "注册 · 变更 · 注销 · 代账",
        categoryIds = listOf(520L),
        keywords = listOf(
            "注册公司", "公司注册", "工商", "营业执照", "代账",
            "记账", "报税", "税务", "财税", "变更", "注销", "股权",
            "年报", "开户", "对公账户", "社保", "公积金", "小规模",
            "一般纳税人", "经营异常", "地址挂靠", "核名",
        ),
    )

    val QUAL = AiAgent(
        id = "qual", name = "资质顾问", short = "资",
        color = 0xFF0E9AA7,
        scope = "食品 · ICP · 劳务 · 办学 · 医疗",
        categoryIds = listOf(518L),
        keywords = listOf(
            "资质", "许可证", "许可", "认证", "3c", "食品经营",
            "食品", "icp", "edi", "备案", "劳务派遣", "办学",
            "教育", "医疗", "医疗器械", "卫生", "道路运输",
            "人力资源", "危化", "出版物", "网络文化", "iso",
            "高新", "专精特新",
        ),
    )

    /**
     * 统筹 / 群入口助手：报价、合同、发票、退款、项目进度等业务问题的首问。
     * 关键词只含业务词、不含领域词，好让「商标注册多少钱」继续命中知产。
     * 不在 [agents] 中，不占任何分类；可按名字、`@松` 或关键词被路由到。
     */
    val planner = AiAgent(
        id = "planner", name = "AI 规划师", short = "松",
        color = 0xFF1257E0, // 同软件顾问
        scope = "统筹 · 报价 · 售后",
        categoryIds = emptyList(), // 不占任何分类
        keywords = listOf(
            "发票", "退款", "合同", "订单", "项目", "进度",
            "报价", "预算", "人工", "投诉", "建议", "工单",
            "售后", "对账",
        ),
    )

    /** 五位顾问；planner 不在此列。 */
    val agents = listOf(IP, BRAND, DEV, BIZ, QUAL)

    /** 五位顾问 + planner，`byId` 与 `route` 据此解析。 */
    val all = agents + planner

    /**
     * Searches all, so planner resolves too; a null id or one matching nothing yields null.
     */
    fun byId(id: String?): AiAgent? = id?.let { all.firstOrNull { a -> a.id == it } }

    /** 按帖子分类 id 映射归属顾问；planner 不占任何分类。 */
    fun ownerOf(categoryId: Long?): AiAgent? =
        categoryId?.let { cid -> agents.firstOrNull { a -> cid in a.categoryIds } }

    /**
     * 咨询路由：按文本里的顾问名 → `@xx` 短点名 → 领域关键词匹配 → 统筹。
     * [explicitId] 命中某位顾问时直接生效，否则看文本。
     * 拿不准时回 planner，由规划师收口。
     */
    fun route(text: String, explicitId: String? = null): AiAgent {
        // An explicit id that resolves wins before any text is read, even when the text is blank.
        byId(explicitId)?.let { return it }
        // Lowercasing lets input such as LOGO or APP match the lowercase keywords and names.
        val lower = text.lowercase()
        // Blank input with no resolvable explicit id goes straight to planner.
        if (lower.isBlank()) return planner
        // 1) 顾问名字明说（含 planner「AI 规划师」）
        all.firstOrNull { lower.contains(it.name.lowercase()) }?.let { return it }
        // 2) @短点名：@知 / @品 / @软 / @财 / @资 / @松
        all.firstOrNull { it.short.length == 1 && lower.contains("@${it.short.lowercase()}") }
            ?.let { return it }
        // 3) 领域关键词：命中关键词总长最大者胜出
        var best: AiAgent? = null
        // Starting at zero means an agent with no matching keyword never wins. The strict
        // comparison below means the earlier agent in all keeps a tie, and planner, being last,
        // loses every tie.
        var bestScore = 0
        for (a in all) {
            // The score is the summed length of matched keywords. For 商标注册多少钱, if containsAlias
            // finds both 商标 and 商标注册, IP scores 2 + 4 = 6.
            val s = a.keywords.sumOf { k -> if (k.isNotBlank() && KnowledgeBase.containsAlias(lower, k)) k.length else 0 }
            if (s > bestScore) { bestScore = s; best = a }
        }
        // best stays null only when every agent scored zero.
        best?.let { return it }
        // 4) 拿不准 → 统筹规划师收口
        return planner
    }

    /**
     * Dispatches on id; planner, or any agent whose id matches none of the five, gets the planner
     * greeting.
     */
    fun opening(agent: AiAgent): String = when (agent.id) {
        IP.id -> "我是知产顾问，商标、专利、软著、版权都归我。\n" +
            "说你的业务或直接问价，比如「商标注册多少钱」「软著加急多久」「专利年费怎么算」。"
        BRAND.id -> "我是品牌顾问，logo、VI、命名、包装和营销物料。\n" +
            "有方向就说，比如「给奶茶店做个 logo」「品牌升级大概什么价」。"
        DEV.id -> "我是软件顾问，小程序、App、网站、系统和 AI 落地。\n" +
            "带预算说更准，比如「2 万做个带支付的小程序」「官网要能接微信」。"
        BIZ.id -> "我是工商财税顾问，注册、变更、注销、代账报税。\n" +
            "比如「小规模代账一年多少钱」「公司不想经营了怎么注销」。"
        QUAL.id -> "我是资质顾问，食品经营、ICP/EDI、劳务派遣、办学、医疗器械这些。\n" +
            "说行业和场景，我帮你列材料清单和办理顺序。"
        else -> "你好，我是群里的 AI 规划师，报价、合同、发票、退款、项目进度这些先问我。\n" +
            "要真人对接，点右上角成员，里面是你的专属规划师；也可以直接说事 —— 五位顾问（知产 / 品牌 / 软件 / 工商财税 / 资质）会自动接话。"
    }

    /** 顾问名录。 */
    fun rosterText(): String = buildString {
        append("这个群里有 5 位顾问，各管一块：\n")
        // Lists only the five advisers from agents, each with its scope.
        for (a in agents) append("· ${a.name}：${a.scope}\n")
        // The planner's line is fixed text, not built from planner.scope.
        append("· AI 规划师：报价、合同、发票、退款、项目进度\n")
        append("直接说事，会自动分给对口的；想指定谁，就 @ 他。")
    }
}
