/*
 * Holds the app's navigation route patterns, where `{name}` marks a path or query placeholder,
 * plus formatter functions that fill those placeholders with concrete values. Each formatter
 * builds a string with the same segment shape as its pattern: `service(7)` gives "service/7",
 * which matches SERVICE. `market` and `search` add optional query parameters and pass free text
 * through `urlEncode`. The other formatters insert numeric ids as they are, since a Long needs no
 * encoding.
 */
package com.nortafen.app.ui

import com.nortafen.app.platform.urlEncode

/**
 * 路由表。带参的统一用 path 段；可选参数以 query 传递。
 */
object Routes {
    const val HOME = "home"

    // 服务
    const val MARKET = "market"          // query: cat(一级)、sub(二级)、q
    const val ORDERS = "orders"
    /**
     * The offline flag is carried as a query placeholder in the pattern, and `order()` always
     * writes it.
     */
    const val ORDER = "order/{id}?offline={offline}"
    const val SERVICE = "service/{id}"
    /**
     * The two ids go in a fixed order, product first and SKU second, the same order `checkout(pid,
     * skuId)` uses.
     */
    const val CHECKOUT = "checkout/{pid}/{sku}"

    // 解决方案
    const val SOLUTIONS = "solutions"
    const val SOLUTION_DETAIL = "solution/{id}"
    const val SOLUTION_SHARE = "solution-share"

    // 应用市场
    const val APP_MARKET = "apps"

    // 服务单人（接单工作台）
    const val STAFF = "staff"

    const val DISTRIBUTOR = "distributor"
    const val TM_APPLICANTS = "tm-applicants"
    const val PATENT_FEE = "patent-fee"

    // 其他
    const val TASKS = "tasks"
    const val CASES = "cases"

    // 需求
    const val DEMANDS = "demands"
    const val DEMAND_DETAIL = "demand/{id}"
    const val DEMAND_SOLUTION = "demand-solution/{id}"
    const val DEMAND_MARKET = "demand-market"
    const val DEMAND_POST = "demand-post"

    // 消息/认证证书
    const val MESSAGES = "messages"
    const val CERTS = "certs"
    const val CERT = "cert/{id}"
    const val LEGAL_AGREEMENT = "legal/agreement"
    const val LEGAL_PRIVACY = "legal/privacy"

    // 我的
    const val PROFILE = "profile"
    const val PROFILE_DETAIL = "profile-detail"   // 个人资料
    const val WALLET = "wallet"
    const val COMPANY_PROFILE = "company-profile" // 企业资料

    // 登录（独立页）
    const val LOGIN = "login"
    /**
     * Here pid, pwd and name are all query placeholders, not path segments.
     */
    const val JOIN_PROJECT = "join?pid={pid}&pwd={pwd}&name={name}"

    // 项目管理
    const val PROJECTS = "projects"
    const val PROJECT_DETAIL = "project/{id}"
    const val WORKSPACE = "workspace/{id}"
    const val TASK_CREATE = "task-create/{projectId}"
    const val TASK_DETAIL = "task-detail/{id}"
    /**
     * The project id comes before the version id, matching `versionDetail(projectId, versionId)`.
     */
    const val VERSION_DETAIL = "version-detail/{projectId}/{versionId}"

    // 业务 / 合同
    const val BUSINESS = "business"
    /**
     * The extra id segment is what separates this from the bare BUSINESS list route.
     */
    const val BUSINESS_DETAIL = "business/{id}"   // 知识产权业务详情
    const val CONTRACTS = "contracts"
    const val CONTRACT_DETAIL = "contract/{id}"   // 合同详情

    // 行业顾问：分类浏览 + 详情
    const val ADVISORS = "advisors"
    const val ADVISOR_DETAIL = "advisor/{id}"

    // 账户注销
    const val ACCOUNT_DELETION = "account/deletion"

    const val REALNAME_VERIFY = "realname-verify"

    const val REALNAME_VERIFY_ADD = "realname-verify-add"

    const val ASSET_BUSINESS = "asset-business/{qid}"

    // 资产 AI
    const val AI = "ai"
    const val AI_CHAT = "ai-chat"

    const val SETTINGS = "settings"
    const val FEEDBACK = "feedback"
    const val DEV = "dev"

    // 搜索
    const val SEARCH = "search"                   // query: q

    // ===== fmt =====
    fun service(id: Long) = "service/$id"
    fun solution(id: Long) = "solution/$id"
    fun checkout(pid: Long, skuId: Long) = "checkout/$pid/$skuId"
    fun cert(id: Long) = "cert/$id"
    fun project(id: Long) = "project/$id"
    fun workspace(id: Long) = "workspace/$id"
    fun taskCreate(projectId: Long) = "task-create/$projectId"
    fun taskDetail(id: Long) = "task-detail/$id"
    fun versionDetail(projectId: Long, versionId: Long) = "version-detail/$projectId/$versionId"
    fun businessDetail(id: Long) = "business/$id"
    fun demand(id: Long) = "demand/$id"
    fun demandSolution(id: Long) = "demand-solution/$id"
    fun contract(id: Long) = "contract/$id"
    fun advisor(id: Long) = "advisor/$id"
    /**
     * A blank or whitespace-only q returns the bare "search" route, so no empty `q=` is ever
     * appended.
     */
    fun search(q: String = "") = if (q.isBlank()) SEARCH else "$SEARCH?q=${urlEncode(q)}"

    /** 服务市场：按需拼接 cat / sub / q 查询参数，均为空时返回裸路由 */
    fun market(cat: Long? = null, sub: Long? = null, q: String = ""): String {
        // Parameters are collected in the fixed order cat, sub, q, and only the non-null or
        // non-blank ones are kept.
        val p = buildList {
            cat?.let { add("cat=$it") }
            sub?.let { add("sub=$it") }
            if (q.isNotBlank()) add("q=${urlEncode(q)}")
        }
        // For example, `market(3, 5)` gives "market?cat=3&sub=5" and `market()` gives "market".
        return if (p.isEmpty()) MARKET else "$MARKET?${p.joinToString("&")}"
    }


    /**
     * The flag is written even when false, so `order(42)` gives "order/42?offline=false".
     */
    fun order(id: Long, offline: Boolean = false) = "order/${id}?offline=$offline"
}
