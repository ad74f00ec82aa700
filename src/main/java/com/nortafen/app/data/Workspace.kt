/*
 * Builds the workbench view from one backend JSON payload. Only the first entry of profiles is
 * read, and its projects, contracts, certs and biz arrays become typed lists, while the demand
 * count comes from the top level. Missing or empty parts give a null profile, empty lists and a
 * count of 0.
 */
package com.nortafen.app.data

import org.json.JSONObject

/** 工作台数据：profiles[0] 内含项目/合同/证书/业务；需求数取 demands.aggregate.count */
data class Workspace(
    val profile: Profile? = null,
    val projects: List<Project> = emptyList(),
    val contracts: List<Contract> = emptyList(),
    val certificates: List<Certificate> = emptyList(),
    val businesses: List<Business> = emptyList(),
    val demandsCount: Int = 0,
) {
    val hasProfile: Boolean get() = profile != null
    /**
     * False both when there is no profile and when the profile's verified flag is not true.
     */
    val verified: Boolean get() = profile?.verified == true

    companion object {
        fun from(data: JSONObject): Workspace {
            val profiles = data.optJSONArray("profiles")
            val firstProfile = if (profiles != null && profiles.length() > 0) profiles.optJSONObject(0) else null
            return Workspace(
                profile = firstProfile?.let(Profile::from),
                projects = firstProfile.toList("projects", Project::from),
                contracts = firstProfile.toList("contracts", Contract::from),
                certificates = firstProfile.toList("certs", Certificate::from),
                businesses = firstProfile.toList("biz", Business::from),
                demandsCount = Json.int(data.optJSONObject("demands")?.optJSONObject("aggregate"), "count", 0),
            )
        }

        // 跳过数组中非对象的元素
        private fun <T> JSONObject?.toList(key: String, map: (JSONObject) -> T): List<T> {
            val arr = this?.optJSONArray(key) ?: return emptyList()
            val list = ArrayList<T>()
            for (i in 0 until arr.length()) {
                // Items that are not objects are skipped, so [{…}, 3, {…}] maps to two items.
                val o = arr.optJSONObject(i) ?: continue
                list.add(map(o))
            }
            return list
        }
    }
}
