/*
 * Holds optional company details, and hasAny reports whether any of them was filled.
 */
package com.nortafen.app.data

/** 公司综合信息（地址/入驻/服务专员/供需统计等）。 */
data class CompanyExtras(
    val address: String? = null,
    val applicantType: String? = null,
    val joinedAt: String? = null,
    val serviceGroup: ServiceGroup? = null,
    val planner: Planner? = null,
    val demandsTotal: Int? = null,
    val demandsActive: Int? = null,
    val groupNote: String = "",
) {
    /**
     * joinedAt, demandsActive and groupNote are ignored here, and a demandsTotal of zero or null
     * counts as absent.
     */
    val hasAny: Boolean get() = address != null || applicantType != null
        || serviceGroup != null || planner != null || (demandsTotal ?: 0) > 0
}
