/*
 * Answers service-consultation questions from a fixed, in-memory catalogue of service entries.
 * match first screens the raw text. Blank input and any mention of price return null, and the text
 * must contain at least one material, process, cycle or condition phrasing. It then scores every
 * entry whose aliases occur in the lowercased text at a Latin-letter/digit boundary, favouring the
 * longest alias and the caller's agent, and keeps the first highest scorer. render turns the
 * chosen entry into a fixed-layout reply, so callers pass a non-null result of match to it.
 */
package com.nortafen.app.data

/**
 * 知识库匹配：「主题别名 + 咨询类问法」双命中时返回固定的办理口径条目。
 */
object KnowledgeBase {

    // 咨询类问法：只有问「办理方式 / 材料 / 流程 / 周期 / 条件」才查库
    private val ASK_MATERIAL = Regex("材料|资料|要什么|需要什么|准备什么|带什么")
    /**
     * Because the bare word 办理 is one of the alternatives, any text containing it counts as a
     * process question, which already covers 怎么办理 and 如何办理; 申报 likewise matches on its own.
     */
    private val ASK_PROCESS = Regex("流程|步骤|怎么办|怎么办理|怎么申请|如何办理|怎么弄|走哪几步|办理|怎么报|如何报|怎么填|申报")
    /**
     * 要等 matches any sentence containing those two characters, not only questions about waiting
     * time.
     */
    private val ASK_CYCLE = Regex("多久|多长时间|周期|几天|几个月|时间多长|要等")
    /**
     * Short words such as 注意 or 容易 let many loosely worded sentences qualify as questions.
     */
    private val ASK_CONDITION = Regex("条件|要求|门槛|注意|卡点|难在哪|容易|会不会被拒|能过吗|好办吗")
    // 问价格类问题不查库
    private val PRICE = Regex("多少钱|价格|费用|报价|收费|贵不贵|便宜|预算")

    /**
     * 返回匹配到的 KnowledgeEntry（别名命中 + 像咨询问法），未命中/不该查库返回 null。
     * 得分为命中的最长别名长度，当前 agent 的条目额外加 2 分；同分取列表中靠前的条目。
     */
    fun match(raw: String, agent: AiAgent? = null): KnowledgeEntry? {
        // Trimming only strips surrounding whitespace; the regexes below run on the original
        // casing, which does not matter because all their alternatives are Chinese.
        val s = raw.trim()
        if (s.isBlank()) return null
        // The price veto is checked before the question test, so "商标注册多少钱，要什么材料" returns null even
        // though it also asks about materials.
        if (PRICE.containsMatchIn(s)) return null
        // The four groups are OR-ed, so one hit in any group is enough. A message that names a
        // service but asks nothing, e.g. just "商标", returns null here.
        val isAsk = ASK_MATERIAL.containsMatchIn(s) || ASK_PROCESS.containsMatchIn(s) ||
            ASK_CYCLE.containsMatchIn(s) || ASK_CONDITION.containsMatchIn(s)
        if (!isAsk) return null

        // Lowercasing lets aliases written as "ICP" or "LOGO" hit what the user typed in any case.
        // containsAlias relies on this lowercase text for its letter-boundary test.
        val low = s.lowercase()
        var best: KnowledgeEntry? = null
        // Starting at 0 works because any matched alias has length at least 1, so the first
        // matching entry always replaces null.
        var bestScore = 0
        for (e in entries) {
            // An alias counts only where it is not part of a longer run of Latin letters or digits,
            // so short aliases such as "vi", "iso" or "9001" do not hit inside longer words or numbers.
            val matched = e.aliases.filter { containsAlias(low, it) }
            if (matched.isEmpty()) continue
            // The score is the character length of the longest matched alias, plus 2 when the
            // entry belongs to the given agent. For example, "logo和商标怎么办理" scores trademark 2 (商标)
            // and logo 4 (logo), so logo wins with no agent. Likewise, "商标续展需要什么材料" gives
            // trademark 2 but tm-change 4 (商标续展), so the more specific entry wins.
            val aliasScore = matched.maxOf { it.length } + (if (agent != null && e.agentId == agent.id) 2 else 0)
            // Strict greater-than keeps the earlier entry on a tie. With an IP agent in the logo
            // example, trademark reaches 4 first, and logo's equal 4 does not replace it, so list
            // order decides ties.
            if (aliasScore > bestScore) {
                bestScore = aliasScore
                best = e
            }
        }
        // Null here means no alias of any entry occurred in the text.
        return best
    }

    /**
     * Returns true if some occurrence of the lowercased alias is not glued to a Latin letter or
     * digit on either side. The alias must be non-empty, since first() and last() throw on an
     * empty string. Uppercase letters in text would neither match the lowercased alias nor count
     * as letters in sameAsciiKind, so text is expected to be lowercase already.
     */
    internal fun containsAlias(text: String, alias: String): Boolean {
        val a = alias.lowercase()
        var i = text.indexOf(a)
        // A rejected occurrence does not end the search. In "visa vi办理", the first "vi" is
        // followed by 's' and rejected, while the second is followed by '办' and accepted.
        while (i >= 0) {
            // getOrNull yields null at either end of the text, which sameAsciiKind treats as a
            // valid boundary.
            val before = text.getOrNull(i - 1)
            val after = text.getOrNull(i + a.length)
            // Each neighbour is compared with the alias character on its own side, so a digit next
            // to a letter is allowed. In "iso9001", "iso" ends in 'o' and is followed by '9', so
            // it matches; "9001" also matches because it follows a letter and ends the text.
            if (!sameAsciiKind(before, a.first()) && !sameAsciiKind(after, a.last())) return true
            // Advancing by one rather than by the alias length also finds overlapping occurrences.
            i = text.indexOf(a, i + 1)
        }
        return false
    }

    /**
     * True only when the neighbour and the alias edge are both ASCII lowercase letters or both
     * ASCII digits. Chinese characters, spaces, punctuation and text edges never block a match.
     */
    private fun sameAsciiKind(c: Char?, edge: Char): Boolean {
        if (c == null) return false
        return (c in 'a'..'z' && edge in 'a'..'z') || (c in '0'..'9' && edge in '0'..'9')
    }

    /** 把命中条目格式化成回复文本（含【服务】标签 + 更新日期 + 尾注）。 */
    fun render(e: KnowledgeEntry): String = buildString {
        // The entry's service name in 【】 brackets heads the reply.
        append("【${e.service}】办理口径\n")
        // Unlike pitfalls, materials and steps are not checked for emptiness, so an empty list
        // still prints its label followed directly by the full stop.
        append("材料：").append(e.materials.joinToString("；")).append("。\n")
        append("流程：").append(e.steps.joinToString(" → ")).append("。\n")
        append("周期：").append(e.cycle).append("。\n")
        // The pitfalls line is the only optional section; when the list is empty, the reply goes
        // straight from the cycle line to the footer.
        if (e.pitfalls.isNotEmpty()) append("容易卡住：").append(e.pitfalls.joinToString("；")).append("。\n")
        // The footer ends without a newline. No entry below passes updated, so the date shown
        // comes from KnowledgeEntry's default value.
        append("（知识库条目 · 更新于 ").append(e.updated).append("；具体报价与能否通过以顾问核实为准）")
    }

    /**
     * Every entry is scanned on each call to match, and list order breaks score ties. Aliases may
     * be written in any case because both sides are lowercased before comparison, which makes
     * pairs such as "icp"/"ICP" duplicates that add nothing to the score. agentId ties each entry
     * to an AiTeam member for the +2 bonus.
     */
    private val entries: List<KnowledgeEntry> = listOf(

        KnowledgeEntry(
            id = "food-license", agentId = AiTeam.QUAL.id, service = "食品经营许可证",
            aliases = listOf("食品经营许可证", "食品经营许可", "食品证", "餐饮许可证", "食品经营"),
            materials = listOf("营业执照（经营范围含食品销售/餐饮服务）", "经营场所平面图（标注面积、功能分区）", "设备设施清单（冷藏、消毒、三防等）", "从业人员健康证", "食品安全管理制度（含进货查验、留样等）"),
            steps = listOf("网上申报并按属地要求提交材料", "窗口受理与材料补正", "现场核查（场地与设施）", "审批通过后领证"),
            cycle = "受理后约 20 个工作日，各地窗口与现场核查排期不同，以受理回执为准",
            pitfalls = listOf("场所性质不符（住宅/违章建筑通常不行）", "缺专间或消毒、冷藏设施", "制度照抄模板，与现场实际不符")
        ),
        KnowledgeEntry(
            id = "trademark", agentId = AiTeam.IP.id, service = "商标注册",
            aliases = listOf("商标注册", "注册商标", "商标申请", "商标", "注册个商标"),
            materials = listOf("营业执照（公司）或身份证 + 个体户执照（个人）", "商标图样（JPG，清晰，黑白或彩色）", "按《类似商品和服务区分表》选定的类别与具体商品项", "委托书（委托代理时签署）"),
            steps = listOf("先做近似查询，评估驳回风险", "提交申请并取得申请号", "形式审查 → 缴费 → 实质审查", "初审公告 3 个月，无异议则核准注册"),
            cycle = "约 7–12 个月（含 3 个月公告期），以商标局实际审查进度为准",
            pitfalls = listOf("与在先商标近似被驳回（最常见）", "类别选太窄，保护不到实际业务", "图样不清晰或含禁用要素")
        ),
        KnowledgeEntry(
            id = "software-copyright", agentId = AiTeam.IP.id, service = "软件著作权登记",
            aliases = listOf("软著", "软件著作权", "软件版权", "著作权登记", "软著登记"),
            materials = listOf("源代码（前后各连续 30 页，每页 50 行）", "软件说明书（功能、运行环境、操作流程）", "申请表（软件名称、版本号、开发完成日期）", "身份证明（营业执照或身份证）"),
            steps = listOf("整理源码与说明书", "在线填报并提交", "受理后审查，通过后发证"),
            cycle = "常规约 30–60 个工作日，加急另计，以版权中心受理为准",
            pitfalls = listOf("源码页数或格式不符（前后各 30 页、每页 50 行）", "说明书写的功能与源码对不上", "软件名称含版本号不规范")
        ),
        KnowledgeEntry(
            id = "icp", agentId = AiTeam.QUAL.id, service = "ICP 备案 / 经营性许可",
            aliases = listOf("icp备案", "ICP备案", "网站备案", "icp", "ICP", "edi", "EDI", "经营性许可证"),
            materials = listOf("营业执照与法人身份证", "域名证书（域名需实名且归属主体一致）", "服务器/接入协议（境内节点）", "网站备案真实性核验材料", "涉及前置审批的行业批文（如新闻、出版、医疗）"),
            steps = listOf("确认是否需要前置审批", "在接入商处提交备案", "管局审核", "通过后展示备案号"),
            cycle = "备案约 10–20 个工作日；经营性许可审批更长，以管局受理为准",
            pitfalls = listOf("域名未实名或归属与主体不一致", "网站内容超范围（个人备案做经营性内容）", "漏做前置审批")
        ),
        KnowledgeEntry(
            id = "company-registration", agentId = AiTeam.BIZ.id, service = "公司注册",
            aliases = listOf("注册公司", "公司注册", "开公司", "营业执照", "个体户注册"),
            materials = listOf("公司名称（备 3–5 个）", "注册地址证明（房产证/租赁合同/场地使用证明）", "股东与法人身份信息、出资比例", "经营范围（按规范表述选）", "公司章程"),
            steps = listOf("核名", "提交设立登记", "领取营业执照", "刻章与银行开户", "税务报到"),
            cycle = "核名到领照约 3–7 个工作日，以当地登记机关为准",
            pitfalls = listOf("注册地址不符（住宅/无法接收信函）", "经营范围表述不规范被退回", "股东信息或出资比例填错导致后续变更")
        ),
        KnowledgeEntry(
            id = "bookkeeping", agentId = AiTeam.BIZ.id, service = "代理记账",
            aliases = listOf("代账", "代理记账", "记账报税", "报税", "做账"),
            materials = listOf("营业执照与银行开户信息", "税种核定与登录方式（电子税务局）", "每月票据（销项/进项、银行流水）", "员工社保与工资表（如代发）"),
            steps = listOf("建账与税种确认", "每月票据交接与做账", "申报期内完成申报与缴款", "年度汇算与工商年报"),
            cycle = "按月：每月 1–15 日为主要申报期（遇节假日顺延），以税局日历为准",
            pitfalls = listOf("漏报或逾期申报产生罚款与异常", "票据不全导致成本无法列支", "长期零申报被重点监控")
        ),
        KnowledgeEntry(
            id = "mini-program", agentId = AiTeam.DEV.id, service = "小程序 / 系统开发",
            aliases = listOf("小程序", "开发小程序", "app开发", "网站建设", "做网站", "系统开发", "商城开发"),
            materials = listOf("需求清单（要做什么、给谁用、必须有的功能）", "主体资质（涉及支付、医疗、教育等需相应资质）", "设计素材（logo、品牌色、参考样式）", "现有系统/接口文档（需要对接时）"),
            steps = listOf("需求梳理与报价", "原型/交互确认", "UI 设计", "开发与联调", "测试验收与上线（含备案/审核）"),
            cycle = "视需求 2–8 周，含平台审核；以确认后的排期为准",
            pitfalls = listOf("需求中途加功能导致延期", "支付/行业资质未提前确认，上线被驳回", "没约定验收标准，交付扯皮")
        ),
        KnowledgeEntry(
            id = "logo", agentId = AiTeam.BRAND.id, service = "logo / 品牌设计",
            aliases = listOf("logo", "LOGO", "标志设计", "品牌设计", "vi", "VI", "做logo", "设计logo"),
            materials = listOf("品牌名与业务方向", "偏好风格与参考（同行或喜欢的样式）", "使用场景（门头/包装/线上）"),
            steps = listOf("需求沟通与风格确认", "提案（通常 2–3 个方向）", "修改定稿", "交付源文件与规范"),
            cycle = "约 5–10 个工作日，视修改轮次，以确认的排期为准",
            pitfalls = listOf("只给名字不给方向，提案容易跑偏", "未约定修改轮次", "定稿后才发现商标无法注册（建议先查同名）")
        ),
        KnowledgeEntry(
            id = "iso", agentId = AiTeam.QUAL.id, service = "体系认证（ISO9001 / 14001 / 45001）",
            aliases = listOf("体系认证", "iso", "ISO", "9001", "14001", "45001", "质量体系", "环境体系", "职业健康体系"),
            materials = listOf("营业执照与组织架构图", "体系文件（手册、程序文件、作业指导书）", "近 3 个月的运行记录（内审、管理评审、培训记录）", "现场与设备清单"),
            steps = listOf("体系文件建立/修订", "内部审核与管理评审", "认证机构一阶段文件审核", "二阶段现场审核并整改", "发证与年度监督"),
            cycle = "约 4–8 周（含文件准备与现场审核排期），以认证机构排期为准",
            pitfalls = listOf("文件是模板，现场执行对不上", "运行记录不足 3 个月，审核员直接开不符合", "证书范围写太宽，实际业务覆盖不住")
        ),
        KnowledgeEntry(
            id = "ccc", agentId = AiTeam.QUAL.id, service = "3C 强制性产品认证",
            aliases = listOf("3c", "3C", "CCC", "强制性认证", "强制性产品认证"),
            materials = listOf("产品说明书与规格书", "关键元器件清单与供应商资质", "工厂质量保证能力文件", "样品（按认证单元送样）"),
            steps = listOf("确认产品是否在 3C 目录内", "提交申请与资料", "送样检测", "工厂检查", "发证与后续监督"),
            cycle = "约 2–4 个月（含检测与工厂检查），以检测机构与认证机构排期为准",
            pitfalls = listOf("产品不在目录内却按 3C 办（应先确认适用性）", "关键元器件变更未报备，证书失效", "工厂检查不符合项未按期整改")
        ),
        KnowledgeEntry(
            id = "medical-device", agentId = AiTeam.QUAL.id, service = "医疗器械经营许可 / 备案",
            aliases = listOf("医疗器械", "二类备案", "三类许可", "医疗器械经营许可", "医疗器械备案"),
            materials = listOf("营业执照（经营范围含医疗器械）", "经营场所与库房证明（面积、温湿度条件）", "质量负责人与验收人员资质", "经营质量管理制度与计算机信息系统说明"),
            steps = listOf("确认产品管理类别（一类/二类/三类）", "二类做备案、三类申请许可", "提交材料与现场核查", "领取备案凭证/许可证"),
            cycle = "二类备案通常 5–10 个工作日；三类许可约 20–30 个工作日，以药监受理为准",
            pitfalls = listOf("类别判错（三类按二类办）", "库房条件不达标（无温控/无分区）", "质量负责人兼职或资质不符")
        ),
        KnowledgeEntry(
            id = "labor-dispatch", agentId = AiTeam.QUAL.id, service = "劳务派遣经营许可",
            aliases = listOf("劳务派遣", "派遣许可", "劳务派遣许可证"),
            materials = listOf("营业执照与章程", "验资/审计报告（注册资本不低于 200 万）", "经营场所使用证明", "派遣管理制度与劳动合同样本"),
            steps = listOf("准备注册资本与场所", "提交许可申请", "人社部门审核与现场核查", "领取许可证（有效期 3 年）"),
            cycle = "约 20 个工作日，以人社部门受理为准",
            pitfalls = listOf("注册资本不足 200 万（硬门槛）", "制度与合同样本照抄，缺本单位条款", "许可到期未延续")
        ),
        KnowledgeEntry(
            id = "hr-service", agentId = AiTeam.QUAL.id, service = "人力资源服务许可 / 备案",
            aliases = listOf("人力资源服务许可", "人力资源许可证", "人力资源服务", "职介许可"),
            materials = listOf("营业执照（经营范围含人力资源服务）", "场所证明与办公设施清单", "从业人员名单与资质", "服务章程与管理制度"),
            steps = listOf("确认是做职业中介（许可）还是一般人力资源服务（备案）", "提交材料", "人社部门审核", "领证/完成备案"),
            cycle = "许可约 20 个工作日；备案通常即时到 5 个工作日，以当地为准",
            pitfalls = listOf("该办许可只做了备案（涉职介收费）", "场所为住宅或无法核查", "超范围经营（派遣/培训混做）")
        ),
        KnowledgeEntry(
            id = "school-license", agentId = AiTeam.QUAL.id, service = "办学许可证",
            aliases = listOf("办学许可", "办学许可证", "教育培训资质", "培训学校资质", "民办学校"),
            materials = listOf("举办者资质与资金证明", "办学场所（消防、房屋安全、面积要求）", "校长与教师资格证明", "办学章程、课程与教材清单"),
            steps = listOf("确认办学类型与属地要求（学科/非学科）", "场地与消防先行合规", "提交筹设/正式设立申请", "教育部门审批与现场评估", "领证后办收费与法人登记"),
            cycle = "差异最大：通常 1–3 个月，涉及消防与场地整改时更久，以教育部门为准",
            pitfalls = listOf("场地消防不过（最常见卡点）", "学科类与艺术类口径混用", "先招生后办证，属违规")
        ),
        KnowledgeEntry(
            id = "road-transport", agentId = AiTeam.QUAL.id, service = "道路运输经营许可",
            aliases = listOf("道路运输", "运输许可", "道路运输经营许可", "货运许可"),
            materials = listOf("营业执照", "车辆行驶证与检测合格证明", "驾驶员从业资格证", "安全生产管理制度"),
            steps = listOf("确认经营范围为普通货运/专用运输", "提交申请与车辆材料", "交通部门审核", "领取许可证"),
            cycle = "约 20 个工作日，以交通部门受理为准",
            pitfalls = listOf("车辆数与类型不满足要求", "驾驶员无从业资格证", "安全制度缺失")
        ),
        KnowledgeEntry(
            id = "company-change", agentId = AiTeam.BIZ.id, service = "公司变更（名称/地址/法人/股权）",
            aliases = listOf("公司变更", "工商变更", "变更法人", "变更地址", "股权变更", "经营范围变更", "公司改名"),
            materials = listOf("股东会决议/股东决定", "章程修正案", "变更事项证明（新地址证明、股权转让协议等）", "营业执照正副本"),
            steps = listOf("确认变更事项与先后顺序（涉及许可的先变更后换证）", "提交变更登记", "领取新执照", "同步税务、银行、社保信息"),
            cycle = "约 3–10 个工作日，以登记机关为准；跨区迁址更久",
            pitfalls = listOf("只改了工商，没同步税务/银行，后续异常", "股权转让未做税务申报（个税）", "涉及前置许可的变更顺序颠倒")
        ),
        KnowledgeEntry(
            id = "company-deregister", agentId = AiTeam.BIZ.id, service = "公司注销",
            aliases = listOf("公司注销", "注销公司", "企业注销", "公司不干了", "注销营业执照"),
            materials = listOf("营业执照与公章", "清算报告或简易注销全体投资人承诺书", "税务清税证明", "债权债务处理说明"),
            steps = listOf("先清税（结清税款、缴销发票）", "公示（简易 20 天 / 一般 45 天）", "提交注销登记", "注销银行账户与社保户"),
            cycle = "简易注销约 1 个月；一般注销 2–6 个月（看税务与债权债务），以登记机关为准",
            pitfalls = listOf("有异常/欠税直接卡住", "股东失联或签字不齐", "只注销了执照，银行户与社保户没销")
        ),
        KnowledgeEntry(
            id = "bank-account", agentId = AiTeam.BIZ.id, service = "银行对公账户开户",
            aliases = listOf("开户", "对公账户", "银行开户", "基本户", "一般户"),
            materials = listOf("营业执照正副本", "法人身份证与经办人身份证", "公章、财务章、法人章", "经营场所证明（部分银行要上门核查）"),
            steps = listOf("选银行并预约", "提交材料与面签", "银行上门核查（多数需要）", "领开户许可证/基本存款账户信息"),
            cycle = "约 1–5 个工作日，看银行排期与上门核查，以开户行通知为准",
            pitfalls = listOf("注册地址与经营地不一致导致核查不过", "法人不到场（部分银行强制）", "开户后长期不用被列为久悬户")
        ),
        KnowledgeEntry(
            id = "annual-report", agentId = AiTeam.BIZ.id, service = "工商年报",
            aliases = listOf("年报", "工商年报", "企业年报", "年度报告"),
            materials = listOf("企业基本信息与股东出资情况", "上年度财务报表数据", "社保参保人数", "网站/网店信息（如有）"),
            steps = listOf("登录国家企业信用信息公示系统", "填报并公示", "核对公示结果"),
            cycle = "每年 1 月 1 日–6 月 30 日填报上一年度，逾期列异常",
            pitfalls = listOf("逾期未报被列入经营异常名录", "数据与税务申报不一致（抽查会被问）", "漏填对外投资/网店信息")
        ),
        KnowledgeEntry(
            id = "tax-registration", agentId = AiTeam.BIZ.id, service = "税务报到 / 税种核定",
            aliases = listOf("税务报到", "税种核定", "税务登记", "开业报到", "核定税种"),
            materials = listOf("营业执照", "法人/财务负责人/办税人实名信息", "银行账户信息", "经营场所租赁合同"),
            steps = listOf("电子税务局做开业信息确认", "核定税种与票种", "领用税控设备/数电票额度", "签订三方扣款协议"),
            cycle = "通常即时到 3 个工作日，以税务机关审核为准",
            pitfalls = listOf("只做工商登记不做税务报到，逾期罚款", "小规模/一般纳税人身份选错", "三方协议未签，申报后无法扣款")
        ),
        KnowledgeEntry(
            id = "tm-change", agentId = AiTeam.IP.id, service = "商标变更 / 续展 / 转让",
            aliases = listOf("商标续展", "商标变更", "商标转让", "宽展", "商标到期"),
            materials = listOf("营业执照（变更/转让需双方主体证明）", "商标注册证号", "变更/转让申请书与委托书", "转让需双方协议"),
            steps = listOf("确认办理类型与是否在宽展期", "提交申请", "审查", "核准并下发证明"),
            cycle = "约 1–3 个月；续展应在期满前 12 个月内办理，宽展期 6 个月（另收费）",
            pitfalls = listOf("错过宽展期，商标被注销", "主体名称变更后未同步商标，影响使用与维权", "转让未做公证/协议不规范")
        ),
        KnowledgeEntry(
            id = "patent", agentId = AiTeam.IP.id, service = "专利申请（发明/实用新型/外观）",
            aliases = listOf("专利申请", "发明专利", "实用新型", "外观设计", "申请专利", "专利"),
            materials = listOf("技术交底书（结构/流程/参数）", "附图或外观六面图", "申请人信息与发明人信息", "优先权文件（如需）"),
            steps = listOf("检索现有技术", "撰写申请文件", "提交申请", "审查（发明需实审）", "授权缴费"),
            cycle = "实用新型约 6–10 个月、外观约 4–6 个月、发明 1.5–3 年（含实审），以国知局审查为准",
            pitfalls = listOf("公开后再申请，丧失新颖性", "权利要求写太窄，容易被规避", "只申请实用新型，保护期短（10 年）")
        ),
        KnowledgeEntry(
            id = "mini-program-launch", agentId = AiTeam.DEV.id, service = "小程序上线 / 微信认证",
            aliases = listOf("小程序上线", "小程序认证", "微信认证", "类目审核", "小程序备案"),
            materials = listOf("小程序账号与管理员信息", "主体资质（按类目，如食品、医疗需许可证）", "隐私协议与用户协议", "功能截图与说明（审核用）"),
            steps = listOf("补齐类目与资质", "提交微信认证（如需要）", "小程序备案", "提交审核并发布"),
            cycle = "认证 1–3 个工作日；备案约 1–2 周；类目审核 1–7 天，以平台审核为准",
            pitfalls = listOf("类目与资质不匹配，审核驳回", "涉及支付/直播等能力未单独开通", "未做备案直接上线被限制")
        ),
        KnowledgeEntry(
            id = "ai-capability", agentId = AiTeam.DEV.id, service = "AI 能力（大模型/图像/语音）",
            aliases = listOf("ai能力", "AI能力", "大模型", "数字人", "语音克隆", "图像生成", "ai 应用", "AI应用"),
            materials = listOf("使用场景（给谁用、解决什么问题）", "输入输出样例（文本/图片/音频）", "调用量预估（决定按量还是订阅）", "数据合规要求（是否涉及个人信息）"),
            steps = listOf("场景与效果评估", "选模型与计费方式（按量/订阅/私有化）", "接入与联调", "效果验收与上线"),
            cycle = "标准 API 接入 3–10 个工作日；涉及私有化或微调按方案排期，以确认的范围为准",
            pitfalls = listOf("只谈模型不谈场景，做完不好用", "忽略调用量与单价，上线后费用失控", "数据合规没评估（个人信息/敏感行业）")
        ),
        KnowledgeEntry(
            id = "module", agentId = AiTeam.DEV.id, service = "功能模块（商城/交易/活动）",
            aliases = listOf("功能模块", "商城", "交易底座", "活动模块", "营销模块", "拼团", "砍价", "分销"),
            materials = listOf("要上线的活动/交易玩法", "现有系统与技术栈（需要对接时）", "支付与结算要求", "视觉素材与文案"),
            steps = listOf("选模块与确认配置项", "配置/二开", "联调支付与订单", "测试与上线"),
            cycle = "标准模块配置 3–10 个工作日；需要二开按范围另计，以确认的排期为准",
            pitfalls = listOf("把标准模块当定制许愿", "支付/分账规则没提前定，返工", "活动规则与风控缺失，被薅")
        ),
        KnowledgeEntry(
            id = "enterprise-system", agentId = AiTeam.DEV.id, service = "企业内部系统（运营/生产/行政）",
            aliases = listOf("企业内部系统", "管理系统", "OA", "生产管理", "内部协同", "运营管理", "进销存", "ERP"),
            materials = listOf("业务流程与角色权限", "现有表格/系统数据（迁移用）", "必须有的报表与审批流", "部署方式（公有云/私有化）"),
            steps = listOf("流程梳理与原型", "确认范围与报价", "配置/开发与数据迁移", "试运行与培训", "上线与运维"),
            cycle = "标准版 2–6 周；深度定制 2–4 个月，以确认的范围与排期为准",
            pitfalls = listOf("需求不做减法，越做越贵", "历史数据脏，迁移拖期", "没定验收标准与运维责任")
        )
    )
}
