/*
 * Turns one user message into a Reply: a text answer with optional products and navigation
 * actions, the answering agent's id, and, when handing off, the id of the agent to transfer to.
 * reply runs a fixed cascade of checks, and the first rule that fires returns: order words,
 * human-help words, a bare greeting, a capability question, a hand-off to the category's owner, a
 * knowledge-base hit, chitchat, local FAQ, weak intent, and finally a product search. The Intent
 * (budget, category, keywords) is built by understand only after the cheap regex checks, and it
 * drives search, ranking and relevance filtering. Remote wording comes from Proxy, and wherever a
 * Proxy call returns null the code falls back to local text. askDocs and expandDemand are separate
 * entry points that pass straight through to Proxy.
 */
package com.nortafen.app.data

/**
 * AI 接待：按顺序处理订单 / 人工 / 问候 / 能力介绍 / 转接 / 知识库 / 闲聊 / 本地 FAQ，
 * 其余按意图（分类 / 预算 / 业务词）搜服务并推荐。
 */
object AiConcierge {

    /**
     * A button for the UI; route is a plain string key such as "orders" or "market" that the
     * caller maps to a screen.
     */
    data class Action(val label: String, val route: String)
    /**
     * agentId names who answered; transferTo is set only by the hand-off branch in reply, and
     * products stay empty unless a search step ran.
     */
    data class Reply(
        val text: String,
        val products: List<Product> = emptyList(),
        val actions: List<Action> = emptyList(),
        val agentId: String = "",
        val transferTo: String? = null,
    )

    /* ---------------- 意图正则 ---------------- */

    private val ORDER_RE = Regex("我的订单|订单(状态|进度|在哪|号)|查(一下)?订单|待付款|未付款|已付款|付不了|支付失败|物流|发货|签收")
    /**
     * The lookahead keeps "客服机器人" from counting as a request for a human, so that text can go on
     * to the category hints.
     */
    private val HUMAN_RE = Regex("人工|客服(?!机器人)|找顾问|顾问电话|打电话|联系方式|联系你们")
    /**
     * matches requires the whole trimmed text to be a greeting, optionally followed by
     * punctuation, so "你好，想注册商标" is not caught here.
     */
    private val GREETING_RE = Regex("^(你好|您好|hi|hello|在吗|在不在|嗨|哈喽|谢谢|多谢|感谢|好的|ok|嗯|收到)[。！!，,\\s]*$", RegexOption.IGNORE_CASE)
    private val HELP_RE = Regex("你能做什么|能干什么|会什么|怎么用|使用说明|帮助|有什么功能|你是谁|介绍一下自己")

    /** 明显闲聊/与商业服务无关 → 闲聊守卫（不搜服务）。 */
    private val CHITCHAT_RE = Regex(
        "笑话|讲个故事|唱歌|唱首|写诗|作诗|写首歌|天气|几点了|现在几点|你多大了|你叫什么|" +
            "喜欢什么颜色|陪我聊|聊聊天|无聊|心情|情感|恋爱|男朋友|女朋友|股票|彩票|算命|星座|塔罗|占卜|" +
            "翻译一下|帮我翻译|作业|数学题|考试|新闻|时政|政治|游戏|电影|电视剧|推荐部|吃什么|睡不着"
    )

    /** 像在提问（而不是发需求）的措辞。 */
    private val QUESTION_RE = Regex("吗|怎么|如何|是什么|能不能|可以吗|多久|为什么|哪个|多少|怎么弄|有没有|行不行")

    /* ---------------- 本地 FAQ ---------------- */

    private val FAQ: List<Pair<Regex, String>> = listOf(
        Regex("发票|开票|抬头|税号|专票|普票") to
            "开票需要「抬头 + 税号」，按订单金额开，专票普票都可以。你可以在订单详情里找开票入口，也可以打 020-12345678 报订单号。",
        Regex("退款|退费|退钱|取消订单|不做了|不想做了") to
            "未开始交付的订单可以申请退款；已经产生交付（材料已提交、方案已出等）的按合同条款处理。建议先在「我的订单」看交付进度，再联系顾问说明情况。",
        Regex("能不能通过|能过吗|包过|通过率|会不会被拒|能批下来") to
            "资质、商标这类能否通过，取决于行业、场地、人员和在先权利，我没法替你打包票。我能做的是帮你找到对应服务、把材料清单列清楚，具体以顾问核实为准。",
        Regex("多久|几天|多长时间|周期多长|要等多") to
            "办理周期差别很大：公司注册 3–7 个工作日，商标注册约 6–9 个月，经营资质 20–60 个工作日（看类别）。具体服务在商品详情里都写了「约 N 天」，告诉我服务名我可以直接给你找出来。",
        Regex("怎么付款|付款方式|对公|转账|能不能分期") to
            "支持支付宝在线支付；对公转账和分期需要走顾问代下单，打 020-12345678 或把需求发出来即可。",
        Regex("报销|支付凭证|付款凭证") to
            "订单支付完成后会生成支付凭证，可在订单详情查看；需要发票按上面开票方式处理。"
    )

    /** 按关键词猜服务分类 id。短英文词只在不挨着其他英文字母时算数，"video" 里的 "vi" 不算。 */
    private val CATEGORY_HINTS: List<Pair<Regex, Long>> = listOf(
        Regex("商标|专利|版权|软著|知识产权|知产") to 519L,
        Regex("代账|记账|报税|工商|注册公司|公司注册|变更|注销|税务") to 520L,
        Regex("资质|许可|认证|3C|食品经营|(?<![A-Za-z])(icp|ICP|edi|EDI)(?![A-Za-z])") to 518L,
        Regex("logo|LOGO|品牌|设计|(?<![A-Za-z])(vi|VI)(?![A-Za-z])|包装|画册|视觉") to 521L,
        Regex("营销|推广|投放|广告|(?<![A-Za-z])(seo|SEO)(?![A-Za-z])|小红书|抖音|朋友圈|获客") to 522L,
        Regex("法务|合同审查|律师|法律顾问|诉讼|纠纷") to 523L,
        Regex("共享员工|共享it|共享IT|共享财税|外包|兼职|按需用人|共享岗位") to 502L,
        Regex("小程序|(?<![A-Za-z])(app|APP)(?![A-Za-z])|网站|建站|系统|后台|开发|定制|商城|支付集成") to 500L,
        Regex("(?<![A-Za-z])(ai|AI)(?![A-Za-z])|智能体|大模型|知识库|客服机器人|(?<![A-Za-z])(rpa|RPA)(?![A-Za-z])|自动化") to 501L
    )

    /** 像在找服务的措辞 — 未命中分类时据此决定是否去搜服务。 */
    private val WANTS_SERVICE_RE = Regex("要做|做一个|想做|需要|找|多少钱|报价|价格|费用|收费|推荐|有没有|怎么弄|怎么办")

    /** 操作/流程问句 — 先交给 Proxy.faq 答。 */
    private val HOW_RE = Regex("怎么(办|弄|做|申请|准备)|如何(办理|申请|操作)|流程|步骤|材料|手续|条件|要求|需要(什么|哪些|准备)|多久|多长时间|要多久|能不能办|好办吗")

    /** 从原话里抽业务词用的停用词（虚词 + 对话壳）。使用时按长度降序，先扣掉整段再扣子串。 */
    private val STOP_WORDS = listOf(
        "需要什么", "需要哪些", "需要准备", "多长时间", "多少钱", "能不能办", "可不可以", "怎么样",
        "怎么申请", "怎么办", "怎么弄", "怎么", "如何", "办理", "申请", "流程", "步骤",
        "需要", "什么", "哪些", "材料", "手续", "条件", "要求", "多久", "价格", "费用", "收费",
        "报价", "能不能", "可以吗", "是否", "我想", "我要", "想要", "想做", "帮我", "请问",
        "一下", "这个", "那个", "一个", "做一个", "做个", "预算", "好办", "吗", "呢", "啊", "呀", "的", "了"
    )

    /** 这次对话的意图（预算 / 分类 / 业务关键词）。 */
    private data class Intent(
        val budget: Double? = null,
        val categoryId: Long? = null,
        val keywords: List<String> = emptyList(),
    )

    /* ---------------- 主入口 ---------------- */

    /**
     * [agent] 为空时按原话路由到合适的小弟；传入则由指定的人答。
     * 搜服务和问答可能走网络，须在协程里调用。
     * [context] 接入方业务信息（可空）— 一并传给问答。
     */
    suspend fun reply(
        userText: String,
        agent: AiAgent? = null,
        history: List<ChatTurn> = emptyList(),
        thinking: Boolean = false,
        profileId: Long = 0L,
        context: String? = null,
    ): Reply {
        // Trimming first lets the greeting regex and the 2–12 length check in corePhrases see the
        // text without outer spaces.
        val raw = userText.trim()
        // The agent is resolved before the blank check, so even an empty message gets an opening
        // line from the given agent or from whatever AiTeam.route returns.
        val a = agent ?: AiTeam.route(raw)
        if (raw.isBlank()) return Reply(opening(a), agentId = a.id)

        // 1) 订单 / 支付
        if (ORDER_RE.containsMatchIn(raw)) {
            // Order, human and capability replies are attributed to "planner" whichever agent was
            // asked.
            return Reply(
                "你的订单我可以直接带你去：「我的订单」里能看到待付款、交付进度，也能直接支付。",
                actions = listOf(Action("打开我的订单", "orders")),
                agentId = "planner",
            )
        }

        // 2) 人工
        if (HUMAN_RE.containsMatchIn(raw)) {
            return Reply(
                "人工顾问 020-12345678（工作日 9:00–18:00）。也可以按业务线找对人，或者把需求发出来让人接。",
                actions = listOf(Action("找顾问", "advisors"), Action("发布需求", "demand-post")),
                agentId = "planner",
            )
        }

        // 3) 问候
        if (GREETING_RE.matches(raw)) {
            return Reply(
                AiTeam.opening(a),
                actions = listOf(Action("看服务市场", "market")),
                agentId = a.id,
            )
        }

        // 4) 能力介绍
        if (HELP_RE.containsMatchIn(raw)) {
            return Reply(
                AiTeam.rosterText(),
                actions = listOf(Action("全部服务", "market"), Action("发布需求", "demand-post")),
                agentId = "planner",
            )
        }

        // The intent is built only here, after the early exits, because those exits need no
        // keywords or search.
        val intent = understand(raw)

        // 5) 转给更合适的人
        val routed = AiTeam.ownerOf(intent.categoryId)
        // A hand-off happens only when the caller chose the agent; an agent picked by AiTeam.route
        // is never handed off, and text with no owning agent for its category never triggers a
        // hand-off.
        if (agent != null && routed != null && routed.id != a.id) {
            return Reply(
                "这块归${routed.name}管（${routed.scope}），我直接把他拉进来。",
                agentId = a.id,
                transferTo = routed.id,
            )
        }

        // 6) 平台知识库命中 → 直接答
        KnowledgeBase.match(raw, a)?.let { e ->
            return Reply(
                KnowledgeBase.render(e),
                actions = listOf(Action("发布需求", "demand-post"), Action("找顾问", "advisors")),
                agentId = e.agentId,
            )
        }

        // 7) 闲聊 / 与商业无关 → 交给 Proxy.faq 答，不搜服务
        if (CHITCHAT_RE.containsMatchIn(raw)) {
            // Proxy.faq may return null; in that case the local redirect below is used.
            Proxy.faq(raw, history, thinking, a, profileId, context)?.let { reply ->
                return Reply(
                    reply,
                    actions = listOf(Action("全部服务", "market"), Action("我的订单", "orders")),
                    agentId = a.id,
                )
            }
            return Reply(
                "我主要负责${a.scope}这块的企业服务咨询。你要问服务、查订单，还是先看看市场？",
                actions = listOf(Action("全部服务", "market"), Action("我的订单", "orders")),
                agentId = a.id,
            )
        }

        // 本地高频 FAQ
        FAQ.firstOrNull { it.first.containsMatchIn(raw) }?.let { (_, reply) ->
            return Reply(
                reply,
                actions = listOf(Action("发布需求", "demand-post"), Action("找顾问", "advisors")),
                agentId = a.id,
            )
        }

        // 8) 业务意图极弱（无分类 / 无「要做 / 多少钱」等服务动词 / 大管家也没挂分类）→ 交给 Proxy.faq，不搜服务
        if (intent.categoryId == null && !WANTS_SERVICE_RE.containsMatchIn(raw) &&
            a.categoryIds.isEmpty()
        ) {
            // Reached only when there is no category hint, no service verb, and the agent owns no
            // categories, so a search would be a full-catalogue guess.
            Proxy.faq(raw, history, thinking, a, profileId, context)?.let { reply ->
                return Reply(
                    reply,
                    actions = listOf(Action("发布需求", "demand-post"), Action("找顾问", "advisors")),
                    agentId = a.id,
                )
            }
            return Reply(
                "我不太确定你想做什么。你可以直接说需求（例如「想做个带支付的小程序」），或者问我发票、退款、周期这类问题；订单问题也能直接带你过去。",
                actions = listOf(
                    Action("全部服务", "market"),
                    Action("我的订单", "orders"),
                    Action("发布需求", "demand-post"),
                ),
                agentId = a.id,
            )
        }

        // 9) 服务搜索：小弟有专属分类就只搜这些类，否则按意图分类；都没有才全量搜
        val scopeIds = a.categoryIds.ifEmpty {
            // An empty list here makes searchProducts search the whole catalogue.
            listOfNotNull(intent.categoryId)
        }
        // Any exception from the search becomes an empty list, so a network failure is handled the
        // same as finding nothing.
        val hits = runCatching { searchProducts(scopeIds, intent) }.getOrDefault(emptyList())

        // HOW 问句先交给 Proxy.faq 答，附上排前的 2 个服务。
        if (HOW_RE.containsMatchIn(raw)) {
            // If Proxy.faq returns null, the HOW question falls through to the normal result
            // listing.
            Proxy.faq(raw, history, thinking, a, profileId, context)?.let { reply ->
                return Reply(
                    reply,
                    products = rank(hits, intent).take(2),
                    actions = listOf(Action("发布需求", "demand-post"), Action("找顾问", "advisors")),
                    agentId = a.id,
                )
            }
        }

        if (hits.isEmpty()) {
            // The extra clause appears only for agents limited to their own categories, and
            // explains why other areas were not searched.
            val scope = if (a.categoryIds.isNotEmpty()) "我只管${a.scope}，" else ""
            return Reply(
                "这个我暂时没找到对口的现成服务。${scope}换个说法（比如「商标注册」「小程序开发」「代理记账」）试试，或者把需求发出来 —— 平台会在 1 个工作日内电话核实并匹配服务商。",
                actions = listOf(Action("发布需求", "demand-post"), Action("全部服务", "market")),
                agentId = a.id,
            )
        }

        val ranked = rank(hits, intent)
        // For example, the keyword "商标注册" keeps "商标注册加急" but drops an unrelated item that scored
        // only on price.
        val relevant = ranked.filter { isRelevant(it, intent) }

        // 没有真匹配 → 先交给 Proxy.faq 答，不把无关服务列一串。
        if (relevant.isEmpty()) {
            // When Proxy.faq gives nothing, the code continues and still shows ranked items
            // through the fallback in picked.
            Proxy.faq(raw, history, thinking, a, profileId, context)?.let { reply ->
                return Reply(
                    reply,
                    products = ranked.take(2),
                    actions = listOf(Action("发布需求", "demand-post"), Action("找顾问", "advisors")),
                    agentId = a.id,
                )
            }
        }

        // Takes up to three items: the relevant ones if there are any, otherwise the top of the
        // full ranking.
        val picked = (relevant.takeIf { it.isNotEmpty() } ?: ranked).take(3)
        // For example, a budget of 30000 gives "预算 3 万 以内，".
        val budgetTail = intent.budget?.let { "预算 ${money(it)} 以内，" } ?: ""
        // A category named "其他服务" is left out of the sentence, and so is any id that has no name.
        val catName = intent.categoryId?.let { MarketCategories.nameOf(it) }
            ?.takeIf { it != "其他服务" }?.let { "「$it」类" } ?: ""
        // The hint about fixed prices appears when at least one picked item has a fromPrice.
        val priceHint = if (picked.any { it.fromPrice != null }) "（带明确价格、可自助下单）：" else "："

        // hits.size counts every search result and picked.size only the items shown, giving for
        // example "找到 20 个相关服务，优先推荐这 3 个".
        val fallbackText =
            "${budgetTail}${catName}我找到 ${hits.size} 个相关服务，优先推荐这 ${picked.size} 个$priceHint"
        // 服务列表由本地生成；Proxy.recommend 给不出说明时用本地兜底文案。
        val text = Proxy.recommend(raw, picked, history, thinking, a, profileId, context) ?: fallbackText

        // The products list is always the locally picked items, even when Proxy.recommend wrote
        // the text.
        return Reply(
            text,
            products = picked,
            actions = listOf(Action("看全部结果", "market"), Action("发布需求", "demand-post")),
            agentId = a.id,
        )
    }

    /** 带附件（资料 / 素材）提问 → 由智能体（默认策划）读过附件后回复；没有有效附件或无回复时返回 null。 */
    suspend fun askDocs(
        question: String,
        attachments: List<AiAttachment>,
        thinking: Boolean = false,
        agent: AiAgent = AiTeam.planner,
        profileId: Long = 0L,
        context: String? = null,
    ): Reply? {
        // Attachments with blank URLs are dropped; if none remain, the caller gets null and
        // nothing is sent.
        val files = attachments.filter { it.url.isNotBlank() }
        if (files.isEmpty()) return null
        // Only the first five usable files are passed on, and a null from Proxy.docs also yields
        // null.
        val text = Proxy.docs(question, files.take(5), thinking, agent, profileId, context) ?: return null
        return Reply(
            text,
            actions = listOf(Action("发布需求", "demand-post"), Action("找顾问", "advisors")),
            agentId = agent.id,
        )
    }

    /** 默认开场白（策划）。 */
    fun opening(): String = opening(AiTeam.planner)

    /** 某个小弟的开场白。 */
    fun opening(agent: AiAgent): String = AiTeam.opening(agent)

    /** 把需求标题 / 分类 / 简述扩写成需求陈述。 */
    suspend fun expandDemand(title: String, category: String, brief: String): String? =
        Proxy.expandDemand(title, category, brief)

    /* ---------------- 内部 ---------------- */

    private fun understand(raw: String): Intent {
        val budget = parseBudget(raw)
        // Hints are tried in list order and the first matching entry's id wins, so text that hits
        // several categories gets the earlier one.
        val cat = CATEGORY_HINTS.firstOrNull { (re, _) -> re.containsMatchIn(raw) }?.second
        return Intent(budget, cat, corePhrases(raw))
    }

    /**
     * 去掉符号、按停用词切散，得到藏在原话里的业务词（2 字起）。
     * 长词再补前 4 / 前 3 字前缀；整段（去符号后 2–12 字）放最前。最多 6 个。
     */
    private fun corePhrases(raw: String): List<String> {
        // Chinese and ASCII punctuation, brackets, quotes and whitespace each collapse to a single
        // space.
        val whole = raw.replace(Regex("[，。！？、,.!?\\s（）()【】\\[\\]：:；;\"'“”]+"), " ").trim()
        var s = whole
        // Longer stop words go first, so "需要什么" is cut whole before "需要" or "什么" could split it.
        // For "商标注册需要什么材料", removing "需要什么" and then "材料" leaves "商标注册".
        for (w in STOP_WORDS.sortedByDescending { it.length }) s = s.replace(w, " ")
        // Fragments shorter than two characters are discarded and duplicates collapse.
        val parts = s.split(" ").map { it.trim() }.filter { it.length >= 2 }.distinct()
        // LinkedHashSet keeps insertion order while skipping repeats, so the whole sentence stays
        // first.
        val out = LinkedHashSet<String>()
        // 整句（去符号后）若比较短，常比切片更贴近目录标题
        if (whole.length in 2..12) out.add(whole)
        // Longest fragments come first, and each adds its 4- and 3-character prefixes when it is
        // long enough. Continuing the example, the result is ["商标注册需要什么材料", "商标注册", "商标注"].
        parts.sortedByDescending { it.length }.forEach { tok ->
            out.add(tok)
            if (tok.length > 4) out.add(tok.take(4))
            if (tok.length > 3) out.add(tok.take(3))
        }
        // Capping the list at six limits how many queries searchProducts can issue.
        return out.filter { it.length >= 2 }.take(6)
    }

    private fun parseBudget(raw: String): Double? {
        // The first matching unit wins, in this order: "3.5万" gives 35000, and "5k" gives 5000
        // only when no 万 amount appears.
        Regex("(\\d+(?:\\.\\d+)?)\\s*万").find(raw)?.let { return it.groupValues[1].toDouble() * 10_000 }
        Regex("(\\d+(?:\\.\\d+)?)\\s*[kK]").find(raw)?.let { return it.groupValues[1].toDouble() * 1_000 }
        // Bare numbers need at least four digits, so "2000元" gives 2000 while "300元" gives null.
        Regex("(\\d{4,})(?:\\s*元)?").find(raw)?.let { return it.groupValues[1].toDouble() }
        return null
    }

    /** 有分类就按分类搜（含子树）；没分类才全量目录搜。按关键词逐个试，先有结果的先返回。 */
    private suspend fun searchProducts(
        scopeCategoryIds: List<Long>,
        intent: Intent,
    ): List<Product> {
        // Each category is expanded to its subtree; takeIf turns an empty result into null, which
        // selects the whole-catalogue branch.
        val catIds = scopeCategoryIds
            .flatMap { MarketCategories.subtreeOf(it) }
            .distinct()
            .takeIf { it.isNotEmpty() }

        // Keywords are tried in corePhrases order, so the whole sentence is queried first.
        val queries = intent.keywords.filter { it.length >= 2 }

        if (catIds == null) {
            // The global search stops at the first keyword that returns products; with no keywords
            // or no hits it returns an empty list.
            for (q in queries) {
                val all = NortafenApi.searchAll(q)
                if (all.products.isNotEmpty()) return all.products
            }
            return emptyList()
        }

        // Inside categories, the first keyword query with results wins, capped at 20 items.
        for (q in queries) {
            val hits = NortafenApi.fetchServices(catIds, q, limit = 20)
            if (hits.isNotEmpty()) return hits
        }
        // If no keyword matched, the unfiltered category listing is returned, so a category search
        // comes back empty only when the category has nothing in it.
        return NortafenApi.fetchServices(catIds, limit = 20)
    }

    /** 服务名包含业务词（3 字起），或业务词包含服务名前 4 字，才算真匹配。 */
    private fun isRelevant(p: Product, intent: Intent): Boolean {
        // Two-character keywords are ignored here, so a short fragment cannot make a match on its
        // own.
        val kws = intent.keywords.filter { it.length >= 3 }
        // A match counts in either direction: the keyword inside the name, or the name's first
        // four characters inside a long keyword such as the whole sentence.
        return kws.any { k ->
            p.name.contains(k) || (p.name.length >= 4 && k.contains(p.name.take(4)))
        }
    }

    // 打分：真匹配 +6，有价格 +2，价格在预算内 +3，精选 +1
    private fun rank(hits: List<Product>, intent: Intent): List<Product> =
        hits.sortedByDescending { p ->
            var s = 0
            // Scores range from 0 to 12; for example, a relevant, priced, in-budget, featured item
            // scores 6+2+3+1 = 12, and a priced but unrelated one scores 2.
            if (isRelevant(p, intent)) s += 6
            val from = p.fromPrice
            if (from != null) s += 2
            // An item without a price never gets the budget bonus.
            if (intent.budget != null && from != null && from <= intent.budget) s += 3
            if (p.featured) s += 1
            // sortedByDescending is stable, so items with equal scores keep the order the search
            // returned.
            s
        }

    /**
     * Only whole multiples of 10000 use 万: 30000 gives "3 万" and 35000 gives "35000"; any fraction
     * is truncated by toInt.
     */
    private fun money(v: Double): String =
        if (v >= 10_000 && v % 10_000 == 0.0) "${(v / 10_000).toInt()} 万" else "${v.toInt()}"
}
