/*
 * Loads read-only extras for a company customer's home screen with up to two sequential GraphQL
 * calls. The first call reads the profile row and two demand counts for the account. The second
 * call runs only when that row links a positive planner id, and it reads that planner's card.
 * Apart from cancellation, each call's failures are swallowed, so whatever was read before a
 * failure is still returned. The results are then assembled positionally into CompanyExtras.
 */
package com.nortafen.app.data

import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * 企业客户首页额外数据：公司地址、申请人类型、创建时间、需求统计与其负责的策划经理。
 * 均为只读。
 */
object CompanyHomeApi {

    suspend fun fetch(profileId: Long, accountId: Long): CompanyExtras {
        // A non-positive profile id skips both queries and returns a default CompanyExtras.
        if (profileId <= 0) return CompanyExtras()

        var companyAddress: String? = null
        var applicantType: String? = null
        var firstSubmittedAt: String? = null
        // Stays 0 when the profile row, the column or the first query is missing, and that keeps
        // step 2 from running.
        var plannerId = 0L

        // 1) 企业自身字段 + 需求统计（排除来源标签为 APP建议 的需求）
        var projectCount: Int? = null
        // Both counts stay null, rather than 0, when the query fails or its aggregate block is
        // absent, so callers can tell an unknown count from zero.
        var afterSalesCount: Int? = null
        try {
            // ${"$"} puts a literal dollar into the raw string for GraphQL variables, while
            // $NOT_SUGGESTION is spliced in by Kotlin; "active" narrows "total" to five status
            // codes.
            val rows = Gql.call(
                """query(${"$"}pid: bigint!, ${"$"}aid: bigint!) {
                rows: ud_xinyonghuxinxi_814112(where: { id: { _eq: ${"$"}pid } }, limit: 1) {
                    ud_gongsidizhi_a0be0f ud_shenqingrenleixing_d35677 created_at ud_guihuashiguanli_id_9b803e
                }
                total: xuqiu_aggregate(where: { _and: [
                    { account_account: { _eq: ${"$"}aid } },
                    $NOT_SUGGESTION
                ] }) { aggregate { count } }
                active: xuqiu_aggregate(where: { _and: [
                    { account_account: { _eq: ${"$"}aid } },
                    $NOT_SUGGESTION,
                    { demand_status_code: { _in: [NEW, QUOTING, BIDDING, PENDING_PAYMENT, IN_SERVICE] } }
                ] }) { aggregate { count } }
            }""",
                mapOf("pid" to profileId, "aid" to accountId),
            )
            val o = rows.optJSONArray("rows")?.optJSONObject(0)
            companyAddress = Json.strOrNull(o, "ud_gongsidizhi_a0be0f")
            applicantType = Json.strOrNull(o, "ud_shenqingrenleixing_d35677")
            firstSubmittedAt = Json.strOrNull(o, "created_at")
            plannerId = Json.long(o, "ud_guihuashiguanli_id_9b803e")
            // When the aggregate object exists but lacks count, the count becomes 0 rather than
            // null.
            rows.optJSONObject("total")?.optJSONObject("aggregate")?.let { projectCount = Json.int(it, "count", 0) }
            rows.optJSONObject("active")?.optJSONObject("aggregate")?.let { afterSalesCount = Json.int(it, "count", 0) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of being absorbed
            // by the generic catch below.
            throw e
        } catch (e: Exception) { }

        // 2) 策划经理（mingpian 表，按 id；图片字段返回 JSON {"url":...}，需解包）
        var planner: Planner? = null
        if (plannerId > 0) {
            try {
                val rows = Gql.call(
                    """query(${"$"}id: bigint!) {
                    rows: mingpian(where: { id: { _eq: ${"$"}id } }, limit: 1) {
                        id name zhiwei gongsi phone weixin gerenjianjie
                        touxiang { url } ud_erweima_fa4bca { url } ud_qiyeweixin_dfb17f { url }
                        ud_songshufen_a464d1 ud_haopinlu_3675e3 ud_lishichengjiao_0496ad
                    }
                }""",
                    mapOf("id" to plannerId),
                )
                rows.optJSONArray("rows")?.optJSONObject(0)?.let { o ->
                    planner = Planner(
                        id = Json.long(o, "id"),
                        name = Json.str(o, "name"),
                        title = Json.str(o, "zhiwei"),
                        company = Json.str(o, "gongsi"),
                        phone = Json.strOrNull(o, "phone"),
                        weixin = Json.strOrNull(o, "weixin"),
                        avatarUrl = imageUrl(o, "touxiang"),
                        wechatQrUrl = imageUrl(o, "ud_qiyeweixin_dfb17f") ?: imageUrl(o, "ud_erweima_fa4bca"),
                        score = Json.dblOrNull(o, "ud_songshufen_a464d1")?.toInt(),
                        goodRate = Json.dblOrNull(o, "ud_haopinlu_3675e3"),
                        deals = Json.dblOrNull(o, "ud_lishichengjiao_0496ad")?.toInt(),
                        intro = HtmlText.plain(Json.str(o, "gerenjianjie")),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { }
        }

        // The arguments are positional, and the null and empty string fill fields this method does
        // not load.
        return CompanyExtras(
            companyAddress,
            applicantType,
            firstSubmittedAt,
            null,
            planner,
            projectCount,
            afterSalesCount,
            "",
        )
    }

    /**
     * Image columns may arrive as an object with a url or as a bare value, so {"url":"a.png"}
     * gives "a.png". JSON null stringifies to "null" and, like blank text, yields null.
     */
    private fun imageUrl(o: JSONObject?, key: String): String? {
        if (o == null) return null
        val v = o.opt(key) ?: return null
        val url = if (v is JSONObject) v.optString("url") else v.toString()
        return url.takeIf { it.isNotBlank() && it != "null" }
    }

    /** 排除来源标签为 “APP建议” 的需求（来源标签为空的保留） */
    private const val NOT_SUGGESTION = """{ _or: [
        { ud_laiyuanbiaoqian_3e694b: { _neq: "APP建议" } },
        { ud_laiyuanbiaoqian_3e694b: { _is_null: true } }
    ] }"""

    private const val dollarSign = "$"
}
