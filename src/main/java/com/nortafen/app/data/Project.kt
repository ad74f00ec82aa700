/*
 * Turns a project JSON object into a Project and works out display values from it. from() reads
 * the flat fields, splits the tag string, and walks the "jd" node array to get the total node
 * count, the completed count and a current node name. progressPct and progressNote are computed
 * from those counts together with status. They check in different orders: finished status comes
 * first in progressPct, while node counts come first in progressNote.
 */
package com.nortafen.app.data

import org.json.JSONObject

/**
 * 团队项目,承载项目的字段(名称/状态/进度/分类/周期/标签)以及由项目节点推算出的节点进度。
 *
 * 进度百分比:已结项为 100,「未开始」为 0,否则按「已完成节点 / 总节点」,无节点数据则为 null。
 */
data class Project(
    val id: Long,
    val name: String = "",                  // ud_xiangmumingcheng_b42245
    val status: String = "",                // ud_xiangmuzhuangtai_bf3b1c
    val progress: Int? = null,              // ud_xiangmujindu_5e9801
    val category: String = "",              // ud_xiangmufenlei_ac10a7
    val startDate: String? = null,          // ud_xiangmukaishiriqi_21f478
    val endDate: String? = null,            // ud_jiezhiriqi_af8d78
    val detailUrl: String? = null,          // ud_xiangmuxiangqingdizhi_923b7d
    val tags: List<String> = emptyList(),   // ud_biaoqian_b9f05f (分隔符拼接)
    val createdAt: String? = null,          // created_at
    val stageTotal: Int = 0,
    val stageDone: Int = 0,
    val currentStage: String = "",          // 当前节点名
) {
    /**
     * A name that is empty or only whitespace shows the placeholder instead.
     */
    val displayName: String get() = name.ifBlank { "未命名项目" }

    /** 距结项日的天数 */
    val daysToEnd: Int? get() = Due.daysLeft(endDate)

    val categoryLabel: String get() = category.ifBlank { UNCATEGORIZED }

    /**
     * Only the three statuses in FINISHED count as finished.
     */
    val finished: Boolean get() = status in FINISHED

    /** 进度 0–100;已结项固定 100,「未开始」固定 0,否则按已完成节点占比,无节点数据返回 null。 */
    val progressPct: Int?
        get() = when {
            finished -> 100
            status == "未开始" -> 0
            // Integer division truncates, so 3 of 8 nodes gives 300 / 8 = 37. A finished status or
            // "未开始" overrides the node counts.
            stageTotal > 0 -> stageDone * 100 / stageTotal
            else -> null
        }

    /** 进度文案,如「节点 3/8 · 当前「排队」」*/
    val progressNote: String
        get() = when {
            stageTotal > 0 -> {
                val base = "节点 $stageDone/$stageTotal"
                when {
                    // With all nodes done, for example 8/8, the current node name is left out.
                    stageDone >= stageTotal -> "$base 全部完成"
                    currentStage.isNotBlank() -> "$base · 当前「$currentStage」"
                    else -> base
                }
            }
            // Reached only when there is no node data, so a finished project that has nodes shows
            // its counts instead.
            finished -> "已结项"
            else -> "未设置项目节点"
        }

    companion object {
        const val UNCATEGORIZED = "未分类"

        val STATUS = listOf("进行中", "待验收", "未开始", "已完成", "已交付", "已归档", "已暂停", "维护中")
        val FINISHED = setOf("已完成", "已交付", "已归档")

        /**
         * A missing status defaults to "进行中", the category is trimmed, and a fractional progress
         * is truncated by toInt. Tags are split on ASCII and full-width separators, so "a、b, c"
         * gives [a, b, c], and empty pieces are dropped.
         */
        fun from(o: JSONObject): Project {
            // 多标签存为分隔符拼接的字符串
            val tags = Json.str(o, "ud_biaoqian_b9f05f")
                .split(",", "，", "、", ";", "；").map { it.trim() }.filter { it.isNotEmpty() }

            // 项目节点:按数组下标视为节点顺序,统计总数与已完成数,并推算当前节点。
            val nodes = o.optJSONArray("jd")
            val stageTotal: Int
            val stageDone: Int
            val currentStage: String
            if (nodes != null && nodes.length() > 0) {
                val states = mutableListOf<String>()
                val names = mutableListOf<String>()
                for (i in 0 until nodes.length()) {
                    // Entries that are not objects are skipped and not counted in stageTotal.
                    val n = nodes.optJSONObject(i) ?: continue
                    // A node with a blank state uses its confirmation flag: confirmed counts as
                    // done, anything else as waiting to start.
                    val state = Json.str(n, "ud_jiedianjinduzhuangtai_41337b").ifBlank {
                        if (n.optBoolean("ud_shifouqueren_b11c16", false)) "已完成" else "待开始"
                    }
                    states += state
                    // Names are added in the same step as states, so the same index refers to the
                    // same node in both lists.
                    names += Json.str(n.optJSONObject("tpl"), "ud_jiedianmingcheng_fe6cc5")
                }
                stageTotal = states.size
                // Only the exact "已完成" state counts as done.
                stageDone = states.count { it == "已完成" }
                // 当前节点:优先「进行中」的节点,否则第一个非已完成的节点;若都完成则为末节点
                val curIdx = states.indexOf("进行中").takeIf { it >= 0 }
                    ?: states.indexOfFirst { it != "已完成" }
                // For states [已完成, 待开始, 进行中], curIdx is 2, because an in-progress node wins over
                // the first unfinished one. If every node is done, curIdx is -1 and the last name
                // is used.
                currentStage = if (curIdx >= 0) names.getOrElse(curIdx) { "" } else names.lastOrNull() ?: ""
            } else {
                // A missing or empty array leaves progressPct null unless the status decides it.
                stageTotal = 0; stageDone = 0; currentStage = ""
            }

            return Project(
                id = Json.long(o, "id"),
                name = Json.str(o, "ud_xiangmumingcheng_b42245"),
                status = Json.str(o, "ud_xiangmuzhuangtai_bf3b1c").ifBlank { "进行中" },
                progress = Json.dblOrNull(o, "ud_xiangmujindu_5e9801")?.toInt(),
                category = Json.str(o, "ud_xiangmufenlei_ac10a7").trim(),
                startDate = Json.strOrNull(o, "ud_xiangmukaishiriqi_21f478"),
                endDate = Json.strOrNull(o, "ud_jiezhiriqi_af8d78"),
                detailUrl = Json.strOrNull(o, "ud_xiangmuxiangqingdizhi_923b7d"),
                tags = tags,
                createdAt = Json.strOrNull(o, "created_at"),
                stageTotal = stageTotal, stageDone = stageDone, currentStage = currentStage,
            )
        }
    }
}
