/*
 * Holds a fixed two-level category tree in memory and answers ID lookups against it. TOPS is the
 * single source of data. BY_ID flattens both levels into one map, built once when the object
 * initializes, and serves exists and nameOf. topOf, childrenOf and subtreeOf scan TOPS directly
 * instead. Nothing here is mutable, so the calls can be made in any order.
 */
package com.nortafen.app.data

/**
 * 内置的类目目录:一级类目及其子类目,按 ID 查名字、所属一级类目与子树。
 *
 * 数据快照日期 = SNAPSHOT_DATE。
 */
object AppCategories {

    const val SNAPSHOT_DATE = "2026-10-15"
    /**
     * Equals the sum of the five top-level counts: 131+184+104+50+119 = 588.
     */
    const val TOTAL = 588
    /**
     * Matches the count on node 436, which is the sum of its two children: 94+25 = 119.
     */
    const val AI_COUNT = 119

    const val PICKS = 29

    /**
     * In the data below, each top node's count is the sum of its children's counts, e.g. for 432:
     * 25+24+14+12+12+9+9+8+7+6+5 = 131. Every second-level node has no children, so the tree is
     * exactly two levels deep.
     */
    data class Node(
        val id: Long,
        val name: String,
        val count: Int = 0,
        /** 通俗可直接展示给用户,不带技术术语 */
        val desc: String = "",
        val children: List<Node> = emptyList(),
    )

    /** 引导语:可按类目逐层找,也可直接搜关键词。 */
    val LEAD = "按类目逐层找：大类看方向，子类看用途。也可以直接搜关键词，比如「发票」「客服」「小程序」。"

    /**
     * Top IDs run 432–436 and child IDs run 437–486, all distinct, so no entry in BY_ID overwrites
     * another.
     */
    val TOPS: List<Node> = listOf(
        Node(432, "功能组件", 131, "登录鉴权、支付收款、消息通知、文件与媒体处理、设备接入与第三方对接 —— 即插即用的技术积木，先想清楚能不能和你现有的系统接上。", listOf(
        Node(437, "数据服务与核验", 25, "", emptyList()),
        Node(438, "设备与IoT", 24, "", emptyList()),
        Node(439, "行业专属组件", 14, "", emptyList()),
        Node(440, "支付结算", 12, "", emptyList()),
        Node(441, "第三方集成", 12, "", emptyList()),
        Node(442, "小程序原生能力", 9, "", emptyList()),
        Node(443, "基础框架", 9, "", emptyList()),
        Node(444, "身份与账号", 8, "", emptyList()),
        Node(445, "媒体与文档处理", 7, "", emptyList()),
        Node(446, "消息通知", 6, "", emptyList()),
        Node(447, "平台与集成能力", 5, "", emptyList()),
    )),
        Node(433, "功能模块", 184, "商城交易、营销活动、会员权益、内容素材、流程自动化与行业模板 —— 先判断是拼模块还是全定制，两条路的价格与维护成本差很多。", listOf(
        Node(448, "商城与交易底座", 24, "", emptyList()),
        Node(449, "商业模式模板", 23, "", emptyList()),
        Node(450, "活动与优惠", 21, "", emptyList()),
        Node(451, "云企业官网专属模块", 20, "", emptyList()),
        Node(452, "智能体模板", 19, "", emptyList()),
        Node(453, "行业与场景模块", 19, "", emptyList()),
        Node(454, "行业专属模块", 17, "", emptyList()),
        Node(455, "私域与渠道", 13, "", emptyList()),
        Node(456, "流程自动化", 11, "", emptyList()),
        Node(457, "内容与素材", 9, "", emptyList()),
        Node(458, "会员与权益", 8, "", emptyList()),
    )),
        Node(434, "企业内部系统", 104, "进销存、生产、采购、人事、行政、财务与经营分析 —— 先把一条业务线跑通再往外扩，数据与权限一次规划到位。", listOf(
        Node(459, "运营管理", 58, "", emptyList()),
        Node(460, "生产管理", 18, "", emptyList()),
        Node(461, "行政办公", 11, "", emptyList()),
        Node(462, "财务管理", 7, "", emptyList()),
        Node(463, "采购管理", 3, "", emptyList()),
        Node(464, "人事管理", 3, "", emptyList()),
        Node(465, "经营分析", 2, "", emptyList()),
        Node(466, "销售管理", 1, "", emptyList()),
        Node(467, "IT运维", 1, "", emptyList()),
    )),
        Node(435, "应用", 50, "门店与客户系统、课程内容、预约排期、配送履约、办公协同、官网建站 —— 上线要多久、数据归谁、能不能二次开发，先问清楚再签。", listOf(
        Node(468, "客户与门店系统", 13, "", emptyList()),
        Node(469, "技术与运维", 5, "", emptyList()),
        Node(470, "法务与知产系统", 4, "", emptyList()),
        Node(471, "内容与课程系统", 4, "", emptyList()),
        Node(472, "AI工作台", 3, "", emptyList()),
        Node(473, "办公协同系统", 3, "", emptyList()),
        Node(474, "营销与活动系统", 3, "", emptyList()),
        Node(475, "官网建站", 3, "", emptyList()),
        Node(476, "配送与履约", 2, "", emptyList()),
        Node(477, "空间与场地运营", 2, "", emptyList()),
        Node(478, "预约与排期", 2, "", emptyList()),
        Node(479, "车辆与驾培", 1, "", emptyList()),
        Node(480, "财务与费用系统", 1, "", emptyList()),
        Node(481, "党建与政务", 1, "", emptyList()),
        Node(482, "企服与知产", 1, "", emptyList()),
        Node(483, "应用市场", 1, "", emptyList()),
        Node(484, "模板与素材", 1, "", emptyList()),
    )),
        Node(436, "AI能力", 119, "大模型与 AI 技能：文本、图像、音频、行业数据查询、文档处理与智能客服 —— 按量还是订阅、数据会不会被用于训练，都可以谈。", listOf(
        Node(485, "大模型", 94, "", emptyList()),
        Node(486, "Skill技能", 25, "", emptyList()),
    )),
    )

    /** 打平:一级与二级类目放进一张表,按 ID 查节点。 */
    private val BY_ID: Map<Long, Node> = buildMap {
        // Only two levels are walked, so any node nested below a child would be missing from the
        // map.
        for (top in TOPS) {
            put(top.id, top)
            top.children.forEach { put(it.id, it) }
        }
    }

    /** 这个 ID 是否是目录里的类目。 */
    fun exists(id: Long): Boolean = id in BY_ID

    /** ID → 中文名。目录里没有的 ID 返回空串。 */
    fun nameOf(id: Long): String = BY_ID[id]?.name ?: ""

    /** 所属一级类目:一级 ID 返回自身,二级 ID 返回其父类,找不到返回 null。 */
    fun topOf(id: Long): Node? = TOPS.find { it.id == id }
        ?: TOPS.find { top -> top.children.any { it.id == id } }
    /**
     * Searches only the top level, so a second-level ID such as 440 gets an empty list, the same
     * as an ID outside the catalog.
     */
    fun childrenOf(id: Long): List<Node> = TOPS.find { it.id == id }?.children ?: emptyList()

    /** 包含自己在内的整个子树 ID;非一级类目只含自己。 */
    fun subtreeOf(id: Long): List<Long> = when {
        // A top ID comes first, followed by its children in declared order, e.g. 436 gives [436,
        // 485, 486].
        TOPS.any { it.id == id } -> listOf(id) + childrenOf(id).map { it.id }
        // Reached only by second-level IDs, e.g. 440 gives [440].
        exists(id)               -> listOf(id)
        else                     -> listOf(-1L)   // 目录外的 ID
    }
}
