package com.nortafen.app.data

import org.json.JSONObject

/** 工作台概览：由返回数据解析 */
internal fun fetchWorkspace(data: JSONObject): Workspace = Workspace.from(data)
