/*
 * Builds a short text digest of the company workspace, along with its counts. load reads the
 * cached workspace and up to 30 orders. It keeps a prioritized few projects, orders and
 * certificates, writes one bracketed section for each non-empty kind, then cuts the text to
 * MAX_CHARS. Snapshot holds that text together with the full counts, from which facts and summary
 * are derived.
 */
package com.nortafen.app.data

/**
 * 企业快照：汇总工作台中的项目、订单、知产与需求，拼成一段不超过 [MAX_CHARS] 字符的摘要文本。
 */
object CompanySnapshot {

    data class Snapshot(
        val text: String = "",
        val company: String = "",
        val projectCount: Int = 0,
        val orderCount: Int = 0,
        val certCount: Int = 0,
        val demandCount: Int = 0,
    ) {
        /** 已汇入的事实条数。 */
        val facts: Int get() = projectCount + orderCount + certCount + demandCount

        /** 一行可读摘要，如「3 个项目 · 2 个订单」。 */
        val summary: String
            get() = buildList {
                // Zero counts are left out, so 3 projects and 0 orders give just 3 个项目 with no
                // separator.
                if (projectCount > 0) add("$projectCount 个项目")
                if (orderCount > 0) add("$orderCount 个订单")
                if (certCount > 0) add("$certCount 项知产")
                if (demandCount > 0) add("$demandCount 条需求")
            }.joinToString(" · ")
    }

    /**
     * Applied to the finished text, so the last section may be cut mid-item.
     */
    private const val MAX_CHARS = 1400

    /**
     * [profileId] > 0 时用于限定订单查询。
     * 工作台读取失败时返回空快照；订单读取失败时按无订单处理，不抛出。
     */
    suspend fun load(profileId: Long): Snapshot {
        // A failed or null workspace read returns the default Snapshot with zero counts, and
        // orders are then not fetched.
        val ws = runCatching { WorkspaceCache.get(force = false) }.getOrNull() ?: return Snapshot()
        val orders = runCatching {
            // A profileId of 0 or below passes null instead. Only the first part of the result is
            // used, and a failure or null gives an empty list.
            NortafenApi.fetchOrders(profileId = if (profileId > 0) profileId else null, limit = 30)
        }.getOrNull()?.first ?: emptyList()

        // Falls back to username when company is null or blank, and to an empty string when both
        // are missing.
        val company = ws.profile?.company?.takeIf { it.isNotBlank() } ?: ws.profile?.username.orEmpty()
        val verified = if (ws.verified) "已实名" else "未实名"

        // 未完结项目优先；待付/未付订单优先
        val keepProjects = ws.projects
            .sortedByDescending { if (!it.finished) 1 else 0 }
            .take(3)
        // The sort is stable, so orders whose status contains 待 or 未付 move ahead while each group
        // keeps its fetched order.
        val keepOrders = orders
            .sortedByDescending { if (it.status.contains("待") || it.status.contains("未付")) 1 else 0 }
            .take(3)
        // A missing daysToExpire counts as Int.MAX_VALUE, so values -5, 10 and null keep that
        // order.
        val keepCerts = ws.certificates
            .sortedBy { it.daysToExpire ?: Int.MAX_VALUE } // 即将到期的优先暴露
            .take(4)

        val sb = StringBuilder()
        if (company.isNotBlank()) sb.append("【企业】").append(company).append("｜").append(verified).append('\n')
        if (keepProjects.isNotEmpty()) {
            // The header shows the full total, for example 7, while only the first three kept
            // items follow it.
            sb.append("【项目 ").append(ws.projects.size).append("】")
            sb.append(keepProjects.joinToString("；") { p ->
                buildString {
                    append(p.displayName).append("（").append(p.categoryLabel).append("·").append(p.status)
                    p.progressPct?.let { append(" ").append(it).append("%") }
                    if (p.stageTotal > 0) append("·节点 ").append(p.stageDone).append("/").append(p.stageTotal)
                    if (p.currentStage.isNotBlank()) append("·当前「").append(p.currentStage).append("」")
                    p.endDate?.takeIf { it.isNotBlank() }?.let { append("·截止 ").append(it) }
                    append("）")
                }
            })
            sb.append('\n')
        }
        if (keepOrders.isNotEmpty()) {
            sb.append("【订单 ").append(orders.size).append("】")
            sb.append(keepOrders.joinToString("；") { o ->
                buildString {
                    append("#").append(o.id)
                    if (o.productName.isNotBlank()) append(" ").append(o.productName)
                    o.amount?.let { append(" ").append(Money.yuan(it)) }
                    if (o.status.isNotBlank()) append(" ").append(o.status)
                }
            })
            sb.append('\n')
        }
        if (keepCerts.isNotEmpty()) {
            sb.append("【知产 ").append(ws.certificates.size).append("】")
            sb.append(keepCerts.joinToString("；") { c ->
                buildString {
                    append(c.displayName)
                    c.tmClassNo?.takeIf { it.isNotBlank() }?.let { append(" 第").append(it).append("类") }
                    c.expireDate?.takeIf { it.isNotBlank() }?.let { append(" 至").append(it) }
                    c.daysToExpire?.let { d ->
                        when {
                            // A value of -3 prints 已过期 3 天, 0 to 30 prints the days left, and
                            // anything above 30 adds nothing.
                            d < 0 -> append("（已过期 ").append(-d).append(" 天）")
                            d <= 30 -> append("（").append(d).append(" 天后到期）")
                        }
                    }
                }
            })
            sb.append('\n')
        }
        if (ws.demandsCount > 0) sb.append("【需求】").append(ws.demandsCount).append(" 条\n")

        if (sb.isBlank()) sb.append("【企业】暂无可查看的项目、订单、知产与需求\n")
        // Truncates before trimming, so a trailing newline or space at the cut is dropped.
        val text = sb.toString().take(MAX_CHARS).trim()
        return Snapshot(
            text = text,
            company = company,
            projectCount = ws.projects.size,
            orderCount = orders.size,
            certCount = ws.certificates.size,
            demandCount = ws.demandsCount,
        )
    }
}
