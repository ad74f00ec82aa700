/*
 * Turns member records into projects, keeping input order and skipping non-object entries and
 * records lacking ud_xiangmu_eba66b.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 从成员记录里解析出项目列表：取每条记录下的 ud_xiangmu_eba66b 对象，解析失败的跳过。 */
internal fun fetchMyProjectsViaMember(arr: JSONArray): List<Project> {
    val out = mutableListOf<Project>()
    for (i in 0 until arr.length()) {
        val member = arr.optJSONObject(i) ?: continue
        val m = member.optJSONObject("ud_xiangmu_eba66b") ?: continue
        // Records where Project.from throws are dropped.
        runCatching { out.add(Project.from(m)) }
    }
    return out
}
