/*
 * Models one project's detail record as read from an API JSON object: scalar fields, names taken
 * from nested related objects, and lists of linked child records. The companion's from builds it
 * by reading each keyed field through the Json helpers, splitting the tag string, and mapping each
 * child array with that child type's own from. The customer company is not read from the JSON; the
 * caller passes it in. Computed properties derive a display name, the days left until the end date
 * through Due, and the number of finished milestones.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * Every field except id has a default, so a record can be built from only partial data, and lists
 * start empty rather than null.
 */
data class ProjectDetail(
    val id: Long,
    val name: String = "",
    val status: String = "",              // 原始状态
    val progress: Int? = null,            // 项目进度
    val startDate: String? = null,
    val endDate: String? = null,          // 截止日期
    val completedDate: String? = null,
    val priority: String? = null,
    val tags: List<String> = emptyList(),
    val deliveryList: String? = null,
    val deliveryAddress: String? = null,
    val note: String? = null,
    val password: String? = null,
    val relatedDoc: String? = null,
    val docUrl: String? = null,
    val detailUrl: String? = null,
    val template: String? = null,
    // 关联对象
    val customerCompany: String? = null,
    val productName: String? = null,
    val businessName: String? = null,
    val businessEndDate: String? = null,
    // 关联记录
    val orders: List<LinkedOrder> = emptyList(),
    val supplierOrders: List<SupplierOrder> = emptyList(),
    val milestones: List<Milestone> = emptyList(),
    val tasks: List<ProjectTask> = emptyList(),
    val versions: List<ProjectVersion> = emptyList(),
    val comments: List<ProjectComment> = emptyList(),
    val createdAt: String? = null
) {
    /** 展示名；名称为空时以编号兜底。 */
    val displayName: String get() = if (name.isBlank()) "项目 #$id" else name

    /** 距截止日期的天数。 */
    val daysToEnd: Int? get() = Due.daysLeft(endDate)

    /**
     * Counts milestones whose done flag is true, so it is 0 when the list is empty.
     */
    val milestonesDone: Int get() = milestones.count { it.done }

    companion object {
        /** 从接口 JSON 解析项目详情。 */
        fun from(o: JSONObject, company: String?): ProjectDetail {
            // Tags are split on ASCII and full-width commas, the enumeration comma, and ASCII and
            // full-width semicolons, then trimmed, with empty pieces dropped; for example "设计，
            // 开发;;测试" gives [设计, 开发, 测试], and a blank value gives an empty list.
            val tags = Json.str(o, "ud_biaoqian_b9f05f")
                .split(",", "，", "、", ";", "；")
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            // 关联对象
            val business = o.optJSONObject("ud_yewuguanli_d4aec2")

            // A blank status falls back to "进行中". Progress is truncated toward zero, so 57.9
            // becomes 57. The product and business fields are null when their nested object is
            // absent or is not an object.
            return ProjectDetail(
                id = Json.long(o, "id"),
                name = Json.str(o, "ud_xiangmumingcheng_b42245"),
                status = Json.str(o, "ud_xiangmuzhuangtai_bf3b1c").ifBlank { "进行中" },
                progress = Json.dblOrNull(o, "ud_xiangmujindu_5e9801")?.toInt(),
                startDate = Json.strOrNull(o, "ud_xiangmukaishiriqi_21f478"),
                endDate = Json.strOrNull(o, "ud_jiezhiriqi_af8d78"),
                completedDate = Json.strOrNull(o, "ud_wanchengriqi_2c8d95"),
                priority = Json.strOrNull(o, "ud_youxianji_2edca4"),
                tags = tags,
                deliveryList = Json.strOrNull(o, "ud_jiaofuliebiao_b16df0"),
                deliveryAddress = Json.strOrNull(o, "ud_jiaofudizhi_d7fa90"),
                note = Json.strOrNull(o, "ud_xiangmubeizhu_72fd95"),
                password = Json.strOrNull(o, "ud_xiangmumima_080a72"),
                relatedDoc = Json.strOrNull(o, "ud_guanlianwendang_df122d"),
                docUrl = Json.strOrNull(o, "ud_xiangmuwendang_07bf43"),
                detailUrl = Json.strOrNull(o, "ud_xiangmuxiangqingdizhi_923b7d"),
                template = Json.strOrNull(o, "ud_xiangmumoban_c603c3"),
                customerCompany = company,
                productName = o.optJSONObject("ud_xchanpin_f53999")?.let { Json.strOrNull(it, "chanpinmingcheng") },
                businessName = business?.let { Json.strOrNull(it, "ud_yewumingcheng_8a5887") },
                businessEndDate = business?.let { Json.strOrNull(it, "ud_daoqiriqi_4981d3") },
                // 子表
                orders = list(o, "ud_dingdanliebiao_42d485") { LinkedOrder.from(it) },
                supplierOrders = list(o, "ud_fuwushangdingdan_560b1d") { SupplierOrder.from(it) },
                milestones = list(o, "jd") { Milestone.from(it) },
                tasks = list(o, "tasks") { ProjectTask.from(it) },
                versions = list(o, "vers") { ProjectVersion.from(it) },
                comments = list(o, "comments") { ProjectComment.from(it) },
                createdAt = Json.strOrNull(o, "created_at")
            )
        }
    }
}
