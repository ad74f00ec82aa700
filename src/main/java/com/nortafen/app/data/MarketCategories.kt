/*
 * Holds a fixed two-level catalogue of service categories and answers id lookups against it:
 * top-level nodes in TOPS, ordered children in SUBS, scene tag dimensions in TAGS, and legacy ids
 * in ALIAS. The private tables DESC and NAMES repeat that tree as flat id-keyed maps, so subtree
 * and name lookups skip walking the lists. tagsOf chains into topIdOf, and Cat's getters call into
 * SUBS and DESC. Nothing here resolves aliases on its own, so a caller holding an old id runs it
 * through aliasOf first.
 */
package com.nortafen.app.data

/**
 * 服务市场的内置种子分类 + 场景标签。
 * 供：① 标签条即时渲染 ② 兜底 ③ 子类 ↔ 顶级的本地换算。
 */
object MarketCategories {

    /** 分类节点。 */
    data class Cat(
        val id: Long,
        val name: String,
        val desc: String = "",
    ) {
        /**
         * Computed on every access, not stored, so building the Cat entries of TOPS before SUBS
         * and DESC are initialized is fine; a leaf such as 508 gets an empty list because SUBS has
         * no key for it.
         */
        val children: List<Cat> get() = SUBS[id].orEmpty()
        /** 自身 + 全部子孙 id；未收录的 id 只含自身。 */
        val subtreeIds: List<Long> get() = subtreeOf(id)
    }

    /** 场景标签维度。 */
    data class TagDim(val dim: String, val values: List<String>)

    /** 顶级分类。 */
    val TOPS: List<Cat> = listOf(
        Cat(518, "资质与认证", "ICP / 网络文化 / 食品 / 劳务派遣等行政许可，与 ISO、CMMI、高新技术企业等体系认定 —— 先判断你能不能办、要多久。"),
        Cat(519, "知识产权", "商标、专利、版权与软著 —— 先查可注册性，再谈布局。"),
        Cat(502, "共享员工", "共享技能与共享岗位 —— 按需用人，不背长期编制。"),
        Cat(520, "工商财税", "公司注册与变更、代理记账报税、税务筹划 —— 证照与账号都办在你名下。"),
        Cat(521, "品牌设计", "品牌策划、识别设计、包装与物料 —— 先查商标可用性，再画 LOGO。"),
        Cat(522, "营销推广", "内容与短视频、私域、新媒体代运营与广告投放 —— 按获客成本算账，不卖曝光数字。"),
        Cat(523, "法务服务", "常年法律顾问、合同审核、债权债务与争议解决 —— 在风险发生之前就把它挡住。"),
        Cat(500, "软件开发", "官网、小程序、业务系统与云上运维 —— 里程碑交付，进度在线确认，按阶段付款。"),
        Cat(501, "AI落地", "AI 落地服务 —— 从场景选型到上线运行，先把投入产出算清楚。"),
    )

    /** 子类挂在顶级之下，顺序即展示顺序。 */
    val SUBS: Map<Long, List<Cat>> = mapOf(
        518L to listOf(
            Cat(524, "体系认证"),
            Cat(525, "经营资质代办"),
        ),
        519L to listOf(
            Cat(526, "商标注册"),
            Cat(527, "专利申请"),
            Cat(528, "版权与软著"),
            Cat(529, "商标服务"),
        ),
        502L to listOf(Cat(509, "共享岗位")),
        520L to listOf(
            Cat(530, "工商变更与注销"),
            Cat(531, "税务筹划"),
            Cat(532, "代理记账与财税办理"),
        ),
        521L to listOf(
            Cat(533, "包装与物料"),
            Cat(534, "识别设计"),
            Cat(535, "品牌策划"),
        ),
        522L to listOf(
            Cat(536, "整合营销"),
            Cat(537, "内容与短视频"),
            Cat(538, "新媒体与电商代运营"),
            Cat(539, "广告投放"),
        ),
        523L to listOf(
            Cat(540, "婚姻家事"),
            Cat(541, "债权债务"),
            Cat(542, "律师函"),
            Cat(543, "知识产权法律"),
        ),
        500L to listOf(
            Cat(504, "网站与小程序"),
            Cat(505, "APP与业务系统"),
            Cat(506, "UI设计"),
            Cat(507, "技术支持"),
        ),
        501L to listOf(Cat(508, "AI服务")),
    )

    /** 场景标签，顶级与子类各配一组。 */
    val TAGS: Map<Long, List<TagDim>> = mapOf(
        518L to listOf(TagDim("适用行业", listOf("企服服务"))),
        519L to listOf(TagDim("适用行业", listOf("法律知产"))),
        502L to listOf(
            TagDim("服务子类", listOf("共享IT", "共享数字化")),
            TagDim("适用行业", listOf("企服服务")),
        ),
        520L to listOf(TagDim("适用行业", listOf("财税"))),
        521L to listOf(TagDim("适用行业", listOf("企服服务"))),
        522L to listOf(TagDim("适用行业", listOf("零售电商"))),
        523L to listOf(TagDim("适用行业", listOf("法律知产"))),
        500L to listOf(
            TagDim("服务子类", listOf(
                "业务管理系统", "云与存储服务", "企业官网建设", "智能硬件", "网站与移动端UI",
            )),
            TagDim("适用行业", listOf("企服服务", "通用")),
        ),

        // ── 二级子类 ──
        524L to listOf(TagDim("适用行业", listOf("企服服务"))),      // 体系认证
        525L to listOf(TagDim("适用行业", listOf("企服服务"))),      // 经营资质代办
        526L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 商标注册
        527L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 专利申请
        528L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 版权与软著
        529L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 商标服务
        509L to listOf(
            TagDim("服务子类", listOf("共享IT", "共享数字化")),
            TagDim("适用行业", listOf("企服服务")),
        ),                                                          // 共享岗位
        530L to listOf(TagDim("适用行业", listOf("财税"))),          // 工商变更与注销
        531L to listOf(TagDim("适用行业", listOf("财税"))),          // 税务筹划
        532L to listOf(TagDim("适用行业", listOf("财税"))),          // 代理记账与财税办理
        533L to listOf(TagDim("适用行业", listOf("企服服务"))),      // 包装与物料
        534L to listOf(TagDim("适用行业", listOf("企服服务"))),      // 识别设计
        535L to listOf(TagDim("适用行业", listOf("企服服务"))),      // 品牌策划
        536L to listOf(TagDim("适用行业", listOf("零售电商"))),      // 整合营销
        537L to listOf(TagDim("适用行业", listOf("零售电商"))),      // 内容与短视频
        538L to listOf(TagDim("适用行业", listOf("零售电商"))),      // 新媒体与电商代运营
        539L to listOf(TagDim("适用行业", listOf("零售电商"))),      // 广告投放
        540L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 婚姻家事
        541L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 债权债务
        542L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 律师函
        543L to listOf(TagDim("适用行业", listOf("法律知产"))),      // 知识产权法律
        504L to listOf(
            TagDim("服务子类", listOf("企业官网建设")),
            TagDim("适用行业", listOf("企服服务")),
        ),                                                          // 网站与小程序
        505L to listOf(
            TagDim("服务子类", listOf("业务管理系统")),
            TagDim("适用行业", listOf("通用")),
        ),                                                          // APP与业务系统
        506L to listOf(
            TagDim("服务子类", listOf("网站与移动端UI")),
            TagDim("适用行业", listOf("通用")),
        ),                                                          // UI设计
        507L to listOf(
            TagDim("服务子类", listOf("云与存储服务", "智能硬件")),
            TagDim("适用行业", listOf("通用")),
        ),                                                          // 技术支持
    )

    /** 老别名 → 新顶级。 */
    val ALIAS: Map<Long, Long> = mapOf(
        510L to 519L, 511L to 520L, 512L to 518L,
        514L to 521L, 515L to 522L, 517L to 523L,
    )
    /**
     * Single lookup with no chaining; ids not in ALIAS, including every current id, come back
     * unchanged, e.g. 510 gives 519 and 500 gives 500.
     */
    fun aliasOf(id: Long): Long = ALIAS[id] ?: id

    /**
     * Reads the precomputed DESC table instead of walking SUBS, e.g. 519 gives [519, 526, 527,
     * 528, 529] and leaf 537 gives [537]; an alias id such as 510 is not resolved and gives [510].
     */
    fun subtreeOf(id: Long): List<Long> = DESC[id] ?: listOf(id)

    /** id 是否为内置种子分类（顶级 / 子类）。 */
    fun exists(id: Long): Boolean = id in DESC || id in NAMES

    /** 按 id 取顶级分类节点，非顶级返回 null。 */
    fun topOf(id: Long): Cat? = TOPS.firstOrNull { it.id == id }

    /** 分类的场景标签维度：自身未配置时取其顶级的；都没有返回空。 */
    fun tagsOf(id: Long): List<TagDim> = TAGS[id] ?: TAGS[topIdOf(id)] ?: emptyList()

    /** 取标题名：种子内置优先，未收录回退「其他服务」。 */
    fun nameOf(id: Long): String = NAMES[id] ?: "其他服务"

    /** 子类 id → 顶级 id；非子类返回 null。 */
    fun topIdOf(subId: Long): Long? = SUBS.entries.firstOrNull { it.value.any { c -> c.id == subId } }?.key

    // —— 内部查表 ——
    private val DESC_518 = listOf(518L, 524L, 525L)
    /**
     * Each list starts with the id itself followed by its direct children in the same order as
     * SUBS; because the tree has only two levels, children are all the descendants, and any change
     * to SUBS has to be repeated here by hand.
     */
    private val DESC_519 = listOf(519L, 526L, 527L, 528L, 529L)
    private val DESC_502 = listOf(502L, 509L)
    private val DESC_520 = listOf(520L, 530L, 531L, 532L)
    private val DESC_521 = listOf(521L, 533L, 534L, 535L)
    private val DESC_522 = listOf(522L, 536L, 537L, 538L, 539L)
    private val DESC_523 = listOf(523L, 540L, 541L, 542L, 543L)
    private val DESC_500 = listOf(500L, 504L, 505L, 506L, 507L)
    private val DESC_501 = listOf(501L, 508L)
    /**
     * Leaf nodes map to a list holding only themselves, giving the same result the listOf(id)
     * fallback in subtreeOf would, so any id in DESC returns a non-empty list.
     */
    private val DESC_524 = listOf(524L)
    private val DESC_525 = listOf(525L)
    private val DESC_526 = listOf(526L)
    private val DESC_527 = listOf(527L)
    private val DESC_528 = listOf(528L)
    private val DESC_529 = listOf(529L)
    private val DESC_509 = listOf(509L)
    private val DESC_530 = listOf(530L)
    private val DESC_531 = listOf(531L)
    private val DESC_532 = listOf(532L)
    private val DESC_533 = listOf(533L)
    private val DESC_534 = listOf(534L)
    private val DESC_535 = listOf(535L)
    private val DESC_536 = listOf(536L)
    private val DESC_537 = listOf(537L)
    private val DESC_538 = listOf(538L)
    private val DESC_539 = listOf(539L)
    private val DESC_540 = listOf(540L)
    private val DESC_541 = listOf(541L)
    private val DESC_542 = listOf(542L)
    private val DESC_543 = listOf(543L)
    private val DESC_504 = listOf(504L)
    private val DESC_505 = listOf(505L)
    private val DESC_506 = listOf(506L)
    private val DESC_507 = listOf(507L)
    private val DESC_508 = listOf(508L)

    /** 分类 id → 自身 + 全部后代 id。 */
    private val DESC: Map<Long, List<Long>> = mapOf(
        518L to DESC_518,
        519L to DESC_519,
        502L to DESC_502,
        520L to DESC_520,
        521L to DESC_521,
        522L to DESC_522,
        523L to DESC_523,
        500L to DESC_500,
        501L to DESC_501,
        524L to DESC_524,
        525L to DESC_525,
        526L to DESC_526,
        527L to DESC_527,
        528L to DESC_528,
        529L to DESC_529,
        509L to DESC_509,
        530L to DESC_530,
        531L to DESC_531,
        532L to DESC_532,
        533L to DESC_533,
        534L to DESC_534,
        535L to DESC_535,
        536L to DESC_536,
        537L to DESC_537,
        538L to DESC_538,
        539L to DESC_539,
        540L to DESC_540,
        541L to DESC_541,
        542L to DESC_542,
        543L to DESC_543,
        504L to DESC_504,
        505L to DESC_505,
        506L to DESC_506,
        507L to DESC_507,
        508L to DESC_508,
    )
    /**
     * Flat id-to-title table covering both levels; the strings repeat the names in TOPS and SUBS
     * and are not derived from them, so a rename has to be made in both places or nameOf and
     * Cat.name will disagree, e.g. nameOf(537) reads "内容与短视频" from here, while legacy ids such as
     * 510 fall back to "其他服务".
     */
    private val NAMES: Map<Long, String> = mapOf(
        518L to "资质与认证",
        524L to "体系认证",
        525L to "经营资质代办",
        519L to "知识产权",
        526L to "商标注册",
        527L to "专利申请",
        528L to "版权与软著",
        529L to "商标服务",
        502L to "共享员工",
        509L to "共享岗位",
        520L to "工商财税",
        530L to "工商变更与注销",
        531L to "税务筹划",
        532L to "代理记账与财税办理",
        521L to "品牌设计",
        533L to "包装与物料",
        534L to "识别设计",
        535L to "品牌策划",
        522L to "营销推广",
        536L to "整合营销",
        537L to "内容与短视频",
        538L to "新媒体与电商代运营",
        539L to "广告投放",
        523L to "法务服务",
        540L to "婚姻家事",
        541L to "债权债务",
        542L to "律师函",
        543L to "知识产权法律",
        500L to "软件开发",
        504L to "网站与小程序",
        505L to "APP与业务系统",
        506L to "UI设计",
        507L to "技术支持",
        501L to "AI落地",
        508L to "AI服务",
    )
}
