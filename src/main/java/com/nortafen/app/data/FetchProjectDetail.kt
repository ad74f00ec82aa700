package com.nortafen.app.data

import org.json.JSONArray

/** 项目详情：取结果中的第一条记录解析 */
internal fun fetchProjectDetail(arr: JSONArray, company: String): ProjectDetail =
    ProjectDetail.from(arr.getJSONObject(0), company)
