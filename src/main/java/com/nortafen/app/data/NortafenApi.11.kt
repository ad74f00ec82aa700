package com.nortafen.app.data

import com.nortafen.app.json.JSONObject

object NortafenApi {
    data class Enterprise(
        val profileId: Long,
        val name: String,
        val verified: Boolean,
        val isCurrent: Boolean
    )

    data class ProjectLinks(
        val detail: String = "",
        val subscribe: String = "",
        val deliver: String = "",
        val doc: String = ""
    ) {
        val best: String
            get() = listOf(detail, subscribe, deliver, doc)
                .map { it.trim() }
                .firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
                .orEmpty()
    }

    data class SearchHits(
        val products: List<Product> = emptyList(),
        val solutions: List<SolutionHit> = emptyList(),
        val cases: List<CaseHit> = emptyList()
    ) {
        val total: Int get() = products.size + solutions.size + cases.size
    }

    data class TaskAttachment(
        val id: Long,
        val name: String = "",
        val status: String = "",
        val kind: String = "",
        val url: String? = null
    )

    /**
     * Rows are capped at the newest 100 by id, so the list can be shorter than the vis count.
     */
    suspend fun fetchDemandMarket(): DemandMarket {
        // Market rows plus aggregate counts: all, visible, in progress and completed.
        val data = Gql.call(
            "query {\n" +
                "            rows: xuqiu(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _in: [NEW, QUOTING, BIDDING, PENDING_PAYMENT, IN_SERVICE, COMPLETED] } }\n" +
                "            ] }, order_by: { id: desc }, limit: 100) { \n" +
                "        id created_at xuqiumingcheng xuqiumiaoshu yushangxianshijian\n" +
                "        ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_category_code demand_status_code\n" +
                "     }\n" +
                "            all: xuqiu_aggregate { aggregate { count } }\n" +
                "            vis: xuqiu_aggregate(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _in: [NEW, QUOTING, BIDDING, PENDING_PAYMENT, IN_SERVICE, COMPLETED] } }\n" +
                "            ] }) { aggregate { count } }\n" +
                "            doing: xuqiu_aggregate(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _in: [NEW, QUOTING, BIDDING] } }\n" +
                "            ] }) { aggregate { count } }\n" +
                "            done: xuqiu_aggregate(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _eq: COMPLETED } }\n" +
                "            ] }) { aggregate { count } }\n" +
                "        }",
            auth = false
        ) as JSONObject
        /**
         * A missing rows array gives an empty list, and entries that are not objects are dropped.
         */
        val list = data.optJSONArray("rows")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Demand::from) } }
            .orEmpty()
        /**
         * A missing aggregate object or count field counts as 0.
         */
        fun count(key: String) = Json.int(data.optJSONObject(key)?.optJSONObject("aggregate"), "count", 0)
        /**
         * Arguments are positional, so their order must match the DemandMarket constructor.
         */
        return DemandMarket(list, count("all"), count("vis"), count("doing"), count("done"))
    }
}
